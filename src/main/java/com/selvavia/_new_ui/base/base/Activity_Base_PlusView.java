/*
 * Shows a pop-up grid of quick-create shortcuts and turns a tap into the launch of the matching
 * screen. onCreate sizes the window to 95% of the screen width and routes each IconButton to the
 * single onClick handler. Once btnToDo has been laid out, it sizes two rows of buttons from that
 * width. onClick picks the target by view id and adds any extras it needs; in most cases it then
 * finishes this activity so the menu closes behind the new screen.
 */
package main.java.com.selvavia._new_ui.base.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetEntry;
import main.java.com.selvavia._new_ui.module_documents.Activity_DocumentScan;
import main.java.com.selvavia._new_ui.module_media.Activity_Media;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicationEntry;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardEntry;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Sheet;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.module_todo.Activity_TodoTypes;

public class Activity_Base_PlusView extends ActivityEx implements View.OnClickListener {

	private boolean isAppMM;

	private ImageButton imgBtnClose;
	private IconButton btnQuickScribble, btnScribble, btnListScribble, btnToDo;
	private IconButton btnQuickReminder, btnMemocard, btnMemocardVoice, btnDiary, btnAsset, btnMedia;
	private IconButton btnDocument, btnShopping, btnMedicines, btnStopWatch;
	private IconButton btnToDoPLAN, btnToDoPLST, btnToDoTRAK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__activity_base_plus_view);

		// The 95% width is kept in a local so the deferred sizing below can reuse it. For example,
		// a 1080 px wide display gives (int)(1080 * 0.95) = 1026 px.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

		isAppMM = ActivityEx.isAppMM(context);

		imgBtnClose = findViewById(R.id.imgBtnClose);
		btnQuickScribble = findViewById(R.id.btnQuickScribble);
		btnScribble = findViewById(R.id.btnScribble);
		btnListScribble = findViewById(R.id.btnListScribble);
		btnToDo = findViewById(R.id.btnToDo);
		btnQuickReminder = findViewById(R.id.btnQuickReminder);
		btnMemocard = findViewById(R.id.btnMemocard);
		btnMemocardVoice = findViewById(R.id.btnMemocardVoice);
		btnDiary = findViewById(R.id.btnDiary);
		btnAsset = findViewById(R.id.btnAsset);
		btnMedia = findViewById(R.id.btnMedia);
		btnDocument = findViewById(R.id.btnDocument);
		btnShopping = findViewById(R.id.btnShopping);
		btnMedicines = findViewById(R.id.btnMedicines);
		btnStopWatch = findViewById(R.id.btnStopWatch);
		btnToDoPLAN = findViewById(R.id.btnToDoPLAN);
		btnToDoPLST = findViewById(R.id.btnToDoPLST);
		btnToDoTRAK = findViewById(R.id.btnToDoTRAK);

		btnQuickScribble.setOnClickListener(this);
		btnScribble.setOnClickListener(this);
		btnListScribble.setOnClickListener(this);
		btnToDo.setOnClickListener(this);
		btnQuickReminder.setOnClickListener(this);
		btnMemocard.setOnClickListener(this);
		btnMemocardVoice.setOnClickListener(this);
		btnDiary.setOnClickListener(this);
		btnAsset.setOnClickListener(this);
		btnMedia.setOnClickListener(this);
		btnDocument.setOnClickListener(this);
		btnShopping.setOnClickListener(this);
		btnMedicines.setOnClickListener(this);
		btnStopWatch.setOnClickListener(this);
		btnToDoPLAN.setOnClickListener(this);
		btnToDoPLST.setOnClickListener(this);
		btnToDoTRAK.setOnClickListener(this);

		// Posting to btnToDo defers the sizing until the view is attached and the window has taken
		// its new width. Every value is derived from the captured width, not from measured view
		// sizes.
		btnToDo.post(() -> {
			int parts = 4;
			// Four buttons share a row, less 10 px. Worked example with width 1026: (1026 - 10) /
			// 4 = 254, then height (int)(254 * 1.0555555555555556) = 268.
			int btnImgWidthSet = (width - 10) / parts;
			double btnImgHeightSet = (int) (btnImgWidthSet * 1.0555555555555556);

			// The cast requires each of these buttons to sit directly in a LinearLayout. The seven
			// first-row buttons are then given this one LayoutParams instance, so a later change
			// to it changes all seven. With the numbers above, width (int)(254 * 0.9) = 228 and
			// height (int)(268 * 0.9) = 241.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnQuickScribble.getLayoutParams();
			params.width = (int) (btnImgWidthSet * 0.9);
			params.height = (int) (btnImgHeightSet * 0.9);
			btnQuickScribble.setLayoutParams(params);
			btnScribble.setLayoutParams(params);
			btnListScribble.setLayoutParams(params);
			btnQuickReminder.setLayoutParams(params);
			btnToDo.setLayoutParams(params);
			btnMemocard.setLayoutParams(params);
			btnMemocardVoice.setLayoutParams(params);

			// second row is 90% of the first row's width
			int btnImg2Width = (int) (params.width * 0.9);
			// Continuing the example: (int)(228 * 0.9) = 205 px wide, and 205 * 1.0555555555555556
			// truncates to 216 px high.
			double btnImg2Height = btnImg2Width * 1.0555555555555556;

			// A separate LayoutParams is taken from btnDiary so the second row does not share the
			// first row's object. The seven second-row buttons then share this one, and the three
			// to-do type buttons keep their layout sizes.
			params = (LinearLayout.LayoutParams) btnDiary.getLayoutParams();
			params.width = btnImg2Width;
			params.height = (int) btnImg2Height;
			btnDiary.setLayoutParams(params);
			btnAsset.setLayoutParams(params);
			btnMedia.setLayoutParams(params);
			btnDocument.setLayoutParams(params);
			btnShopping.setLayoutParams(params);
			btnMedicines.setLayoutParams(params);
			btnStopWatch.setLayoutParams(params);
		});
	}

	@Override
	public void onClick(View v) {
		try {
			// Cases that end in break fall through to finish() below. A case that ends in return
			// leaves this menu open.
			switch (v.getId()) {

				case R.id.imgBtnClose:
					finish();
					break;
				case R.id.btnQuickScribble:
					Activity_Base.startQuickScribble(this);
					break;
				case R.id.btnScribble:
					startFragmentByTag(this, Modules.SCRIBBLE_VIEW, null, 11);
					break;
				case R.id.btnListScribble:
					startActivity(Activity_Sheet.class, 0, null);
					break;
				case R.id.btnToDo:
					startActivity(Activity_TodoTypes.class);
					break;
				case R.id.btnQuickReminder:
					// The quick reminder list is started as a new task and kept out of the recents
					// list. The intent variable declared here stays in scope for the later to-do
					// cases, which assign it afresh.
					Intent intent = new Intent(this, Activity_QuickReminderList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
					break;

				case R.id.btnMemocard:
					startActivityForResult(new Intent(this, Activity_MEMOcardEntry.class), 1);
					break;
				case R.id.btnMemocardVoice:
					startActivityForResult(new Intent(this, Activity_Recording.class), REQ_RECORD_MEMO);
					break;
				case R.id.btnDiary:
					startFragmentByTag(this, Modules.DIARY_VIEW, null, 11);
					break;
				case R.id.btnAsset:
					startActivity(Activity_AssetEntry.class);
					break;
				case R.id.btnMedia:
					// This case returns instead of breaking, so the menu is not finished after the
					// media entry is opened.
					Activity_Media.openMediaEntry(this);
					return;
				case R.id.btnDocument:
					startActivity(Activity_DocumentScan.class);
					break;
				case R.id.btnShopping:
					// The shopping list module receives EDIT_IF_SINGLE set to true in its bundle.
					Bundle b = new Bundle();
					b.putBoolean("EDIT_IF_SINGLE", true);
					startFragmentByTag(this, Modules.SHOPPING_LIST, b, 11);
					break;
				case R.id.btnMedicines:
					Intent i = new Intent(this, Activity_MedicationEntry.class);
					i.putExtra("ID", 0);
					startActivityForResult(i, 1);
					break;
				case R.id.btnStopWatch:
					startActivityForResult(new Intent(this, Activity_Stopwatch.class), 115);
					break;

				case R.id.btnToDoPLAN:
					// The planning and priority-list buttons share one entry screen and differ
					// only in the TASK_TYPE code and display name they pass. The track-duration
					// button uses the general entry screen with type TIMR.
					intent = new Intent(this, Activity_ToDoEntry_PLST.class);
					intent.putExtra("TASK_TYPE", "PLAN");
					intent.putExtra("TASK_TYPE_NAME", "Planning");
					startActivity(intent);
					break;
				case R.id.btnToDoPLST:
					intent = new Intent(this, Activity_ToDoEntry_PLST.class);
					intent.putExtra("TASK_TYPE", "PLST");
					intent.putExtra("TASK_TYPE_NAME", "Priority List");
					startActivity(intent);
					break;
				case R.id.btnToDoTRAK:
					intent = new Intent(this, Activity_ToDoEntry_GNRL.class);
					intent.putExtra("TASK_TYPE", "TIMR");
					intent.putExtra("TASK_TYPE_NAME", "Track Duration");
					startActivity(intent);
					break;
				default:
					return;
			}
			// Reached after any case that breaks; an exception thrown while starting a screen
			// skips this call, so the menu stays open.
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
