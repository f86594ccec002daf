package main.java.com.selvavia._new_ui.module_todo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class Activity_TodoTypes extends ActivityEx {
	/**
	 * 0 means Save inserts a new row; a positive value is the ID of the para row being edited.
	 */
	int RECORD_ID = 0;
	/**
	 * Fixed type used by both queries and by inserts.
	 */
	String PTYPE = "TODO";
	/**
	 * Replaced in onCreate; any value other than the three handled in performOnClick makes taps do
	 * nothing.
	 */
	String FOR = "EDIT"; // EDIT ,PICK, PROCEED
	
	ScrollView svViewItems;
	LinearLayout llAddCategory, llMoreItems;
	EditText edDescription, edPcode;
	
	ArrayList<ContentValues> alReadOnlyTypes, alCustomTypes;
	RecyclerListAdapter<ContentValues> raReadOnlyTypes, raCustomTypes;
	FastScrollRecyclerView rvReadOnlyTypes, rvCustomTypes;
	/**
	 * True while the edit pane is shown; onBackPressed uses it to leave the editor instead of the
	 * screen.
	 */
	boolean IS_EDITING = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__activity_todo_types);
		svViewItems = findViewById(R.id.svViewItems);
		llAddCategory = findViewById(R.id.llAddCategory);
		llMoreItems = findViewById(R.id.llMoreItems);
		rvReadOnlyTypes = findViewById(R.id.rvReadOnlyTypes);
		rvCustomTypes = findViewById(R.id.rvCustomTypes);
		edDescription = findViewById(R.id.edDescription);
		edPcode = findViewById(R.id.edPcode);
		// With no "FOR" extra the screen starts entries directly.
		FOR = getIntent().hasExtra("FOR") ? getIntent().getStringExtra("FOR") : "PROCEED";
		// The adapters must exist before showCategoryList fills their backing lists.
		initAdapters();
		setViewForList();
		showCategoryList();
	}
	
	Menu menuMainMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so setViewForEdit and setViewForList can swap its contents later.
		// Before it exists, they skip the menu.
		menuMainMenu = menu;
		getMenuInflater().inflate(R.menu.ja_category_view, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Search is not offered in PROCEED mode. setViewForList repeats this because it
		// re-inflates the menu.
		if (TextUtils.equals(FOR, "PROCEED"))
			menu.removeItem(R.id.action_search);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				setViewForEdit();
				// setViewForEdit leaves RECORD_ID alone, so Add clears it here to make Save
				// insert. The text fields were already emptied by the last setViewForList.
				RECORD_ID = 0;
				break;
			case R.id.action_save:
				// single quotes are doubled so user text cannot break out of the SQL literals
				if (RECORD_ID > 0) {
					// An update changes only the code and the description. The code is stored
					// upper-case, and READONLY, ORD and PTYPE keep their values.
					Db.execSQL("UPDATE para SET PCODE='"+edPcode.getText().toString().toUpperCase().replace("'", "''")+"' ,DESCRIPTION='"+edDescription.getText().toString().replace("'", "''")+"' WHERE ID="+RECORD_ID);
				} else {
					// New rows are READONLY 'F', so they show up in the custom list rather than as
					// tiles.
					Db.execSQL("INSERT INTO para (PTYPE,PCODE,DESCRIPTION,READONLY,ORD)  VALUES('"+PTYPE+"','"+edPcode.getText().toString().toUpperCase().replace("'", "''")+"','"+edDescription.getText().toString().replace("'", "''")+"','F','0')");
				}
				// setViewForList resets RECORD_ID and the fields before the lists are reloaded
				// with the saved row.
				setViewForList();
				showCategoryList();
				break;
			case R.id.action_cancel:
				setViewForList();
				break;
			case android.R.id.home:
			case R.id.action_close:
				// Close and Up both report RES_CANCEL to the caller with the original intent.
				setResult(RES_CANCEL, getIntent());
				finish();
				break;
			case R.id.action_search:
				Activity_QuickSearch.showSearchWindow(context, "");
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setViewForEdit() {
		svViewItems.setVisibility(View.GONE);
		llAddCategory.setVisibility(View.VISIBLE);
		IS_EDITING = true;
		showFocus(edDescription);
		// Enabled for new entries; the edit paths disable it again for rows marked READONLY 'T'.
		edPcode.setEnabled(true);
		if (menuMainMenu != null) {
			menuMainMenu.clear();
			getMenuInflater().inflate(R.menu.ja_category_edit, menuMainMenu);
		}
	}
	private void setViewForList() {
		hideFocus(edDescription);
		RECORD_ID = 0;
		edDescription.setText("");
		edPcode.setText("");
		svViewItems.setVisibility(View.VISIBLE);
		llAddCategory.setVisibility(View.GONE);
		IS_EDITING = false;
		if (menuMainMenu != null) {
			menuMainMenu.clear();
			getMenuInflater().inflate(R.menu.ja_category_view, menuMainMenu);
			if (TextUtils.equals(FOR, "PROCEED")) {
				menuMainMenu.removeItem(R.id.action_search);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back in edit mode discards the form and returns to the list without saving.
		if (IS_EDITING)
			setViewForList();
		else {
			setResult(RES_CANCEL, getIntent());
			finish();
		}
	}
	
	private int mGridSize = 0;
	private void initAdapters() { try {
		// Each tile is a square one third of the screen width; for example 1080 px wide gives 360
		// px tiles.
		mGridSize = getResources().getDisplayMetrics().widthPixels / 3;
		//FROM PARA --------------------------------------------------------------------------------------------
		alReadOnlyTypes = new ArrayList<>();
		raReadOnlyTypes = new RecyclerListAdapter<>(context, rvReadOnlyTypes, R.layout.__lv_para_tile, alReadOnlyTypes, 0, 3, null,
                new RecyclerListAdapter.Binder() {
            @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
				try {
					IconButton ibIcon = holder.mItemView.findViewById(R.id.icon1);
					ibIcon.setText(alReadOnlyTypes.get(position).getAsString("DESCRIPTION"));
					// Codes without a case keep the layout's default icon. A null PCODE throws
					// inside the switch and is logged by the catch.
					switch (alReadOnlyTypes.get(position).getAsString("PCODE")) {
						case "PLST": ibIcon.setIcon(R.drawable.__priority_list_144dp); break;
						case "PLAN": ibIcon.setIcon(R.drawable.pref_icon_speaking_time); break;
						case "PRAY": ibIcon.setIcon(R.drawable.__rerun_initial_wizard_72dp); break;
						case "GNRL": ibIcon.setIcon(R.drawable.__reminders_blue_144dp); break;
						case "TIMR": ibIcon.setIcon(R.drawable.__quick_reminder_blue_144dp); break;
						case "SMS": ibIcon.setIcon(R.drawable.__messages_blue_72dp); break;
						case "CALL": ibIcon.setIcon(R.drawable.__call_log_blue_72dp); break;
						case "PLAC": ibIcon.setIcon(R.drawable.__module_my_places_blue_72dp); break;
						case "ASST": ibIcon.setIcon(R.drawable.__module_assets_blue_72dp); break;
						case "RMOT": ibIcon.setIcon(R.drawable.ic_menu_send); break;
					}
					
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.mItemView.getLayoutParams();
					params.height = mGridSize;
					params.width = mGridSize;
					holder.mItemView.setLayoutParams(params);
					holder.mItemView.setVisibility(View.VISIBLE);
					holder.mItemView.setVisibility(View.VISIBLE);
				} catch (Exception ex) { Log.d("onBindView err", ex.toString()); }
            }
			@Override
			public void onClick(RecyclerListAdapter adapter, View v, int position) {
				// true marks the row as read-only, so EDIT mode ignores taps on tiles.
				performOnClick(alReadOnlyTypes.get(position), true);
			}
			@Override
			public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
				return false;
			}
			@Override
			public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
				return false;
			}
			@Override
			public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
				return false;
			}
		});
		rvReadOnlyTypes.getLayoutManager().setAutoMeasureEnabled(true);
		
		//FROM PARA --------------------------------------------------------------------------------------------
		alCustomTypes = new ArrayList<>();
		raCustomTypes = new RecyclerListAdapter<>(context, rvCustomTypes, R.layout.__lv_para, alCustomTypes, null,
                new RecyclerListAdapter.Binder() {
            @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
				try {
					TextView tvPcode = holder.mItemView.findViewById(R.id.tvPcode);
					TextView tvDescription = holder.mItemView.findViewById(R.id.tvDescription);
					tvPcode.setText(alCustomTypes.get(position).getAsString("PCODE")); tvDescription.setText(alCustomTypes.get(position).getAsString("DESCRIPTION"));
				} catch (Exception ex) { Log.d("onBindView err", ex.toString()); }
            }
			@Override
			public void onClick(RecyclerListAdapter adapter, View v, int position) {
				performOnClick(alCustomTypes.get(position), false);
			}
			@Override
			public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
				// Long press on a custom row offers option 0, which fills the editor with the row,
				// and option 1, which deletes it after confirmation.
				new AlertDialog.Builder(context).setCancelable(true).setItems(Lang.getStringArray(context, R.array.popup_options_para), (dialog, which) -> {
					switch (which) {
						case 0:
							setViewForEdit();
							RECORD_ID = alCustomTypes.get(position).getAsInteger("ID");
							edDescription.setText(alCustomTypes.get(position).getAsString("DESCRIPTION"));
							edPcode.setText(alCustomTypes.get(position).getAsString("PCODE"));
							edPcode.setEnabled(!alCustomTypes.get(position).getAsString("READONLY").equals("T"));
							break;
						case 1:
							if (alCustomTypes.get(position).getAsString("READONLY").equals("T")) {
								MsgHelper.ToastIt(Lang.getString(context, R.string.msg_unable_to_delete_readonly));
								return;
							}
							new AlertDialog.Builder(context).setTitle(R.string.action_confirm).setMessage(R.string.msg_delete_confirm).setPositiveButton(R.string.action_yes_delete, (dialog1, which1) -> {
								// The row is deleted by its ID, and the lists are reloaded only
								// after the user confirms.
								Db.execSQL("DELETE FROM PARA WHERE ID=" + alCustomTypes.get(position).getAsInteger("ID"));
								showCategoryList();
							}).setNegativeButton(R.string.action_no_no, null).setCancelable(true).show();
							break;
					}
				}).show();
				// Returning true consumes the long press so it is not also handled as a click.
				return true;
			}
			@Override
			public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
				return false;
			}
			@Override
			public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
				return false;
			}
		});
		rvCustomTypes.getLayoutManager().setAutoMeasureEnabled(true);
	} catch (Exception ex) {ex.printStackTrace();}}
	
	private void performOnClick(ContentValues row, boolean IS_READONLY) { try {
		// PICK returns PCODE and DESCRIPTION on the launching intent with RESULT_OK and closes.
		// EDIT loads the row into the editor. PROCEED opens the entry screen for the type.
		switch (FOR) {
			case "PICK":
				getIntent().putExtra("PCODE", row.getAsString("PCODE"));
				getIntent().putExtra("DESCRIPTION", row.getAsString("DESCRIPTION"));
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			case "EDIT":
				if (IS_READONLY) return;
				setViewForEdit();
				RECORD_ID = row.getAsInteger("ID");
				edDescription.setText(row.getAsString("DESCRIPTION"));
				edPcode.setText(row.getAsString("PCODE"));
				edPcode.setEnabled(!row.getAsString("READONLY").equals("T"));
				break;
			case "PROCEED":
				proceedWithType(row.getAsString("PCODE"), row.getAsString("DESCRIPTION"));
				break;
		}
	} catch (Exception ex) {ex.printStackTrace();}}
	
	private void proceedWithType(String PCODE, String DESCRIPTION) { startTodoWith(this, PCODE,DESCRIPTION,0); }
	/**
	 * PLAN and PLST share the PLST entry screen, and PRAY has its own. RMOT adds SEND=true and
	 * then falls through to the general entry screen, like every other code. REF_ID travels as
	 * "FRQ", and ID is always 0. The launched screen reports back to the given activity under
	 * REQ_TODO. A null PCODE is caught and logged.
	 */
	public static void startTodoWith(Activity context, String PCODE, String DESCRIPTION, int REF_ID) { try {
		Intent intent = new Intent();
		
		switch (PCODE) {
			case "PLAN":
			case "PLST": intent.setClass(context, Activity_ToDoEntry_PLST.class); break;
			case "PRAY": intent.setClass(context, Activity_ToDoEntry_Prayer.class); break;
			case "RMOT": intent.putExtra("SEND", true);
				// falls through
			default: intent.setClass(context, Activity_ToDoEntry_GNRL.class); break;
		}
		
		intent.putExtra("ID", 0);
		intent.putExtra("TASK_TYPE", PCODE);
		intent.putExtra("TASK_TYPE_NAME", DESCRIPTION);
		intent.putExtra("FRQ", REF_ID);
		context.startActivityForResult(intent, REQ_TODO);
		
	} catch (Exception ex) {ex.printStackTrace();}}
	/**
	 * When an entry screen started from here finishes, its result code and intent are handed on to
	 * this screen's caller, and this screen closes.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQ_TODO:
				setResult(resultCode, intent);
				finish();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	public void showCategoryList() {

		String exceptions = "";
		// In PICK mode the four types that have their own entry flows are left out of both lists.
		if (TextUtils.equals("PICK", FOR))
			exceptions = " AND PCODE NOT IN ('PLST','RMOT','PLAN','PRAY') ";

		try {
			alReadOnlyTypes.clear();
			// Each list is cleared and refilled from a query sorted by DESCRIPTION. CNT and ORD
			// are constant columns, and the adapter is notified even when no cursor comes back.
			// Read-only rows ('T') fill the tiles, and all others fill the custom list.
			try (Cursor cursor = Db.rawQuery("SELECT ID,PCODE,DESCRIPTION,0 CNT,100 ORD,READONLY FROM para WHERE PTYPE='"+PTYPE+"' AND READONLY='T' " + exceptions + " ORDER BY DESCRIPTION", null)) {
				if (cursor != null)
					alReadOnlyTypes.addAll(Http.cursorToContentValuesList(cursor));
				raReadOnlyTypes.notifyDataSetChanged();
			} catch (Exception ex2) {Log.e("Rt.showCategoryList", ex2.toString());}
		} catch (Exception ex) {Log.e("Rt.showCategoryList", ex.toString());}

		try {
			alCustomTypes.clear();
			try (Cursor cursor = Db.rawQuery("SELECT ID,PCODE,DESCRIPTION,0 CNT,100 ORD,READONLY FROM para WHERE PTYPE='"+PTYPE+"' AND READONLY!='T' " + exceptions +" ORDER BY DESCRIPTION", null)) {
				if (cursor != null)
					alCustomTypes.addAll(Http.cursorToContentValuesList(cursor));
				raCustomTypes.notifyDataSetChanged();
				// The custom section is hidden when there are no custom types.
				llMoreItems.setVisibility(alCustomTypes.size() > 0 ? View.VISIBLE : View.GONE);
			} catch (Exception ex2) {Log.e("Rf.showCategoryList", ex2.toString());}
		} catch (Exception ex) {Log.e("Rf.showCategoryList", ex.toString());}
	}
}
