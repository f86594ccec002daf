package main.java.com.selvavia._new_ui.module_todo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Para;
import main.java.com.selvavia._new_ui.attachment_helper.AttachmentHelper_OLD;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.PriorityList;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList;

public class Activity_ToDoEntry_PLST extends ActivityEx {
	
	private ScrollView svMain ;
	
	private EditText edPlannedFor, edNotes, edCategory, edTabAttachments ;
	private Button btnMoreFields, btnMoreFieldsLess ;
	private TextInputLayout edtPlannedFor , edtNotes, edtCategory ;
	private LinearLayout llMoreFields, llAttachmentsContainer ;
	Settings setting ;

	AttachmentHelper_OLD<ContentValues> attachmentHelper ;

	/**
	 * Record to show; 0 or less means a new entry, which refreshScreen always opens in edit mode.
	 */
	private int RECORD_ID = 0;

	private String TASK_TYPE = "", TASK_TYPE_NAME = "" ;
	private boolean isContentChanged = false;
	public boolean EditMode = false;

	private int SNOOZE_DURATION = 10 ;

	private Menu mainMenu = null;
	private ToDo toDo ;
	ArrayList<ContentValues> numbers = null ;
		/**
		 * Parallel category data rebuilt by refreshPlanCategories: the raw rows, their DESCRIPTION
		 * values for the dialog and their PCODE values for lookup, all sharing the same index.
		 */
		private ArrayList<ContentValues> alPlanCategories = null;
		private String[] alPlanCategoriesNames = null;
		private ArrayList<String> alPlanCategoriesCodes = null;
	/**
	 * Holds the running instance from onCreate until onDestroy clears it, so other code can reach
	 * the open screen.
	 */
	public static Activity_ToDoEntry_PLST activityToDoEntryPLST ;

	private ImageButton imgbtnClearName;

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		activityToDoEntryPLST = this ;

		// When opened from a reminder, the window is allowed to show over the lock screen and wake
		// the display; the setter calls apply when PermissionManager.is27() holds.
		if(getIntent().getBooleanExtra("FROM_REMINDER", false)) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				                      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				                      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) ;
			if(PermissionManager.is27()) {
				setShowWhenLocked( true ) ;
				setTurnScreenOn( true ) ;
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled( true ) ;
		setContentView( R.layout.__activity_todo_entry_plst );
		try {
			// The ID and EDIT extras decide the starting mode: an ID with EDIT false opens
			// read-only, anything else opens for editing.
			RECORD_ID = getIntent().getIntExtra( "ID", 0 ) ;
			EditMode = getIntent().getBooleanExtra( "EDIT", false ) ;
			toDo = new ToDo( context, Db ) ;
			setting = new Settings( context, Db ) ;

			TASK_TYPE = getIntent().hasExtra( "TASK_TYPE" ) ? getIntent().getStringExtra( "TASK_TYPE" ) : "" ;
			TASK_TYPE_NAME = getIntent().hasExtra( "TASK_TYPE" ) ? getIntent().getStringExtra( "TASK_TYPE_NAME" ) : "" ;
			SNOOZE_DURATION = setting.getSettingInt( "SNOOZE_DURATION", 10 ) ;

			// Extra fields start hidden; btnMoreFields and btnMoreFieldsLess toggle them in
			// onClick.
			findViewById( R.id.llMoreFields ).setVisibility( View.GONE );
			initViews() ;
			refreshScreen(EditMode);
		} catch (Exception e) {
			Log.e( "onCreate", e.toString() ) ;
		}
	}

	private void initViews () {
		try {
			imgbtnClearName = findViewById(R.id.imgbtnClearName);
			edPlannedFor = findViewById(R.id.edPlannedFor) ;
			edNotes = findViewById(R.id.edNotes) ;
			edCategory = findViewById(R.id.edCategory) ;

			edTabAttachments = findViewById(R.id.edTabAttachments) ;
			edtPlannedFor = findViewById(R.id.edtPlannedFor) ;
			edtNotes = findViewById(R.id.edtNotes) ;
			edtCategory = findViewById(R.id.edtCategory) ;
			btnMoreFields = findViewById(R.id.btnMoreFields) ;
			btnMoreFieldsLess = findViewById(R.id.btnMoreFieldsLess) ;
			llMoreFields = findViewById(R.id.llMoreFields) ;
			llAttachmentsContainer = findViewById(R.id.llAttachmentsContainer) ;

			svMain = findViewById(R.id.svMain);
        	imgbtnClearName.setVisibility(View.GONE);

        	edtPlannedFor.setVisibility( View.GONE) ;;
			svMain.setVisibility( View.VISIBLE) ;
			llAttachmentsContainer.setVisibility( View.GONE) ;;
			edtCategory.setVisibility( View.GONE) ;
		} catch (Exception e) {
			Log.e( "initViews", e.toString() ) ;
		}
	}

	/**
	 * Sets this.EditMode and runs initEditScreen or initViewScreen. Only then does
	 * refreshAttachments create attachmentHelper, followed by refreshView. This order matters
	 * because setValuesFromToDo uses attachmentHelper.alAttachments.
	 */
	private void refreshScreen ( boolean EditMode ) {
		int menu_res = 0;
		if( EditMode || RECORD_ID<=0) {
			this.EditMode = true;
			menu_res = R.menu.ja_menu_save_cancel;
			initEditScreen();
		} else {
			this.EditMode = false;
			menu_res = R.menu.ja_menu_edit_delete_close;
			initViewScreen();
		}

		// During onCreate the menu does not exist yet, so it is skipped here and
		// onCreateOptionsMenu picks the matching resource later; after the Edit action the
		// existing menu is cleared and reinflated.
		if(mainMenu!=null) {
			mainMenu.clear() ;
			getMenuInflater().inflate(menu_res, mainMenu);
		}

			svMain.setVisibility( View.VISIBLE);
			llAttachmentsContainer.setVisibility( View.GONE) ;;

			findViewById( R.id.imgContactGroup ).setVisibility( View.VISIBLE );
			refreshAttachments() ;
			refreshView() ;
	}

	/**
	 * Read-only mode removes the drop-down arrows and makes links in the notes clickable.
	 */
	private void initViewScreen () {
		try {
			edPlannedFor.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
			edCategory.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
			updateViewReadOnly( edNotes ) ;
			edNotes.setMovementMethod( LinkMovementMethod.getInstance() );
		} catch (Exception e) {
			Log.e( "initViewScreen", e.toString() ) ;
		}
	}

	/**
	 * Turning off focus in touch mode stops a tap from opening the keyboard, while the view stays
	 * focusable.
	 */
	private void updateViewReadOnly ( EditText ed ) {
		ed.setFocusableInTouchMode( false );
		ed.setFocusable( true );
	}
	private void updateViewEditable ( EditText ed, int inputType) {
		ed.setFocusableInTouchMode( true );
		ed.setFocusable( true );
	}

	/**
	 * Edit mode restores the drop-down arrows and arrow-key cursor movement in the notes.
	 */
	private void initEditScreen () {
		try {
			edPlannedFor.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.__more_down_white_32dp, 0 );
			edCategory.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.__more_down_white_32dp, 0 );

			updateViewEditable( edNotes, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			edNotes.setMovementMethod( ArrowKeyMovementMethod.getInstance() );
			registerForContextMenu( edNotes );

			// Any change to the notes marks the entry dirty so going back asks for confirmation;
			// refreshView resets the flag after it has filled the text.
			edNotes.addTextChangedListener( new TextWatcher() {
				public void onTextChanged ( CharSequence s,
				                            int start,
				                            int before,
				                            int count ) {
				}

				public void beforeTextChanged ( CharSequence s,
				                                int start,
				                                int count,
				                                int after ) {
				}

				public void afterTextChanged ( Editable s ) {
					isContentChanged = true;
				}
			} );
		} catch (Exception e) {
			Log.e( "initEditScreen", e.toString() ) ;
		}
	}

	/**
	 * The helper is built once, on the notes' root view with edTabAttachments as its tab; later
	 * calls only push the current mode and redraw.
	 */
	private void refreshAttachments () {
		try {
			if(attachmentHelper==null) {
				attachmentHelper = new AttachmentHelper_OLD<>( context, edNotes.getRootView(), null, edTabAttachments );
			}
			attachmentHelper.EditMode = EditMode;
			attachmentHelper.refreshAttachments();
		} catch (Exception e) {
			Log.e( "refreshAttachments", e.toString(), e ) ;
		}
	}

	private void refreshView () {
		try {
			if (getIntent().hasExtra( "todo" )) {
				ToDoParcel todoParcel = (ToDoParcel) getIntent().getParcelableExtra( "todo" );
				if (todoParcel != null) {
					toDo= todoParcel.getToDo( context, Db );
					setValuesFromToDo();
				} else {
					finish();
				}
			} else if (RECORD_ID > 0) {
				if( toDo.openToDo( RECORD_ID )) {
					setValuesFromToDo() ;
				} else {
					finish();
				}
			} else {
				if( TextUtils.equals( TASK_TYPE, "PLAN" )) {
					edtPlannedFor.setVisibility( View.VISIBLE ) ;
				} else {
					edtPlannedFor.setVisibility( View.GONE ) ;
				}

				// FRQ is an index into the planning-for lists. An index past the end falls back to
				// the first entry; for example, FRQ 7 with four values becomes 0.
				int defVal = getIntent().getIntExtra( "FRQ", 0 ) ;
				if(defVal>=PriorityList.getPlanningForValues().size()) defVal = 0;

				edPlannedFor.setTag(PriorityList.getPlanningForValues().get(defVal));
				edPlannedFor.setText((CharSequence) PriorityList.getPlanningForNames().get(defVal));
				imgbtnClearName.setVisibility(View.GONE);
			}
			// The title follows the task type, and the category field is shown only for PLAN
			// entries.
			if(TextUtils.equals( TASK_TYPE, "PLAN" )) {
				TASK_TYPE_NAME = "Planning";
				edtCategory.setVisibility( View.VISIBLE );

			} else {
				TASK_TYPE_NAME = "Priority List";
				edtCategory.setVisibility( View.GONE );
			}
			setTitle( TASK_TYPE_NAME );
			isContentChanged = false ;
		} catch (Exception e) {
			Log.e( "updateNotification", e.toString(), e ) ;
		}
	}

	/**
	 * Copies the loaded record into the views: the task type, the planned-for value from the
	 * reminder's repeat frequency, the category, the notes and the attachments.
	 */
	private void setValuesFromToDo () {
		TASK_TYPE = toDo.record().getAsString("TASK_TYPE");
		edtPlannedFor.setVisibility(TextUtils.equals( TASK_TYPE, "PLAN" ) ? View.VISIBLE : View.GONE)	;
		edPlannedFor.setTag(toDo.reminder.repeatFrq);
		edPlannedFor.setText(PriorityList.getPlanningName(toDo.reminder.repeatFrq));
		String category = toDo.record().getAsString("CONTACT_URI");
		if(TextUtils.isEmpty(category))
		{
			edCategory.setText("");
			edCategory.setTag("");
		}
		else
		{
			// Categories are loaded here because this runs from onCreate, before onResume has
			// filled the lists. If the stored code is no longer among the categories, the field is
			// left blank with an empty tag.
			refreshPlanCategories();
			int idx = alPlanCategoriesCodes.indexOf(category);
			edCategory.setTag(idx<0 ? "" : category);
			edCategory.setText(idx<0 ? "" : alPlanCategoriesNames[idx]);
		}
		// A non-empty TASK_NAME is shown as the first line of the notes. Because saveToDo writes
		// TASK_NAME as "" and the whole text as TASK_NOTE, the name ends up at the start of the
		// note after the next save.
		if(toDo.record().getAsString("TASK_NAME").isEmpty()) {
			edNotes.setText(toDo.record().getAsString("TASK_NOTE"));
		} else {
			edNotes.setText(toDo.record().getAsString("TASK_NAME"));
			edNotes.append("\n");
			edNotes.append(toDo.record().getAsString("TASK_NOTE"));
		}
		imgbtnClearName.setVisibility(EditMode ? View.VISIBLE : View.GONE);
		// The helper's list is emptied before merging, so reloading does not duplicate
		// attachments.
		attachmentHelper.alAttachments.clear() ;
		if( toDo.attachments.alAttachments!=null) {
			CustomAdapter.merge( toDo.attachments.alAttachments, attachmentHelper.alAttachments );
		}
		updateLastView("todo_list", "LAST_VIEW", "ID", RECORD_ID);
		refreshAttachments();
	}

	/**
	 * Only requests focus and hides the keyboard; nothing else happens in either mode.
	 */
	public void onReminderClick ( View v ) {
		try {
			v.requestFocus();
			hideFocus( v );
			if(EditMode) return ;
		} catch (Exception e) {
			Log.e( "onReminderClick", e.toString() ) ;
		}
	}

	public void onEditClick ( View v ) {
		try {
			v.requestFocus();
			hideFocus( v );
			// The attachments tab swaps the scroll view for the attachments panel in both view and
			// edit mode; onBackPressed swaps them back.
			if( v.getId() == R.id.edTabAttachments) {
				svMain.setVisibility(View.GONE);
				llAttachmentsContainer.setVisibility( View.VISIBLE) ;;
				return ;
			}
			if(EditMode==false) return ;

			//displays options for planned-for and category selection
			switch (v.getId()) {
				// The checked item comes from the planned-for value held in the tag. Picking a
				// value marks both the entry and its reminder as changed, and clears the reminded
				// flag.
				case R.id.edPlannedFor:
					new AlertDialog.Builder(context).setTitle(R.string.label_planned_for)
							.setSingleChoiceItems(getResources().getStringArray(R.array.todo_planning_for),
									PriorityList.getPlanningIndex(edPlannedFor.getTag().toString()),
									(dialog, which) -> {
										String selectedVal = PriorityList.getPlanningForValues().get(which);
										isContentChanged = true;
										toDo.reminder.changed = true;
										toDo.reminder.reminded = false;
										edPlannedFor.setTag(selectedVal);
										edPlannedFor.setText((CharSequence) PriorityList.getPlanningForNames().get(which));
										dialog.cancel();
									})
							.setNeutralButton(R.string.action_cancel, null)
							.show();
					break;
				// When no categories exist, the list holds only the placeholder name, so tapping
				// it opens the category editor (Activity_Para with PTYPE PCTG, request 220)
				// instead of selecting it. The Manage button opens the same editor. onResume
				// reloads the lists on return.
				case R.id.edCategory:
					new AlertDialog.Builder(context).setTitle(R.string.label_category)
							.setItems(alPlanCategoriesNames, (dialog, which) -> {
								if(alPlanCategories.size() > 0) {
									isContentChanged = true;
									edCategory.setTag( alPlanCategories.get( which ).getAsString( "PCODE" ) );
									edCategory.setText( alPlanCategories.get( which ).getAsString( "DESCRIPTION" ) );
									dialog.cancel();
								} else {
									Intent intent = new Intent(context, Activity_Para.class);
									intent.putExtra("PTYPE", "PCTG");
									intent.putExtra("TITLE", Lang.getString(context, R.string.label_category));
									startActivityForResult(intent, 220);
								}
							})
							.setNegativeButton(R.string.action_cancel, null)
							.setNeutralButton(R.string.action_manage, (dialog, which) -> {
								Intent intent = new Intent(context, Activity_Para.class);
								intent.putExtra("PTYPE", "PCTG");
								intent.putExtra("TITLE", Lang.getString(context, R.string.label_category));
								startActivityForResult(intent, 220);
							})
							.show();
					break;
			}
		} catch (Exception e) {
			Log.e( "onEditClick", e.toString() ) ;
		}
	}

	/**
	 * Reloads categories each time the screen returns to the front, so categories added in the
	 * category editor appear in the dialog.
	 */
	@Override
	public void onResume () {
		refreshPlanCategories();
		super.onResume();
	}

	public void onClick ( View v ) {
		// The attachment helper handles its own buttons first; only clicks it does not consume
		// reach the switch.
		if( attachmentHelper.onClick( v ) ) return ;
		switch (v.getId()) {
			case R.id.btnMoreFields:
				findViewById( R.id.btnMoreFields ).setVisibility( View.GONE );
				findViewById( R.id.llMoreFields ).setVisibility( View.VISIBLE );
				break;
			case R.id.btnMoreFieldsLess:
				findViewById( R.id.btnMoreFields ).setVisibility( View.VISIBLE );
				findViewById( R.id.llMoreFields ).setVisibility( View.GONE );
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		try {
			// Results the attachment helper accepts refresh the list and mark the entry dirty. Any
			// other result, including request 220, goes to the superclass.
			if ( attachmentHelper.validateAttachResult( requestCode, resultCode, data ) ) {
				refreshAttachments() ;
				isContentChanged = true;
				return ;
			}
		} catch (Exception e) {
			Log.e( "onActivityResult", e.toString() ) ;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed () {
		hideFocus( edNotes );
		// Back first closes the attachments panel, then asks about unsaved changes. Only an
		// unchanged entry finishes here with RES_REFRESH.
		if ( llAttachmentsContainer.getVisibility() == View.VISIBLE ) {
			svMain.setVisibility(View.VISIBLE);
			llAttachmentsContainer.setVisibility( View.GONE) ;;
			return ;
		}
		if ( isContentChanged ) {
			confirmCancel() ;
		} else {
			setResult(RES_REFRESH, getIntent()) ;
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		mainMenu = menu;
		// The SEND extra takes precedence; otherwise the menu matches the mode chosen in
		// refreshScreen.
		if( getIntent().getBooleanExtra("SEND", false)) {
			getMenuInflater().inflate( R.menu.ja_menu_send_close, menu );
		} else {
			getMenuInflater().inflate( (RECORD_ID > 0 && EditMode==false) ? R.menu.ja_menu_edit_delete_close
			                           : R.menu.ja_menu_save_cancel, menu );
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {
		// Search is hidden when opened from a reminder, and the save-to-contact item is removed
		// whenever the menu has it.
		if( getIntent().getBooleanExtra("FROM_REMINDER", false))
			menu.removeItem(R.id.action_search);
		try { if(menu.findItem(R.id.action_savetocontact)!=null) menu.removeItem( R.id.action_savetocontact ); }
		catch (Exception e) {}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onPause () {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.action_close:
			case R.id.action_cancel:
				onBackPressed();
				break;
			case R.id.action_edit:
				refreshScreen( true );
				break;
			// The deletion callback clears the dirty flag first, so the following back press
			// finishes without a save prompt.
			case R.id.action_delete:
				toDo.deleteToDo( RECORD_ID, () -> {
					isContentChanged = false;
					onBackPressed();
				} );
				break;
			case R.id.action_send_now:
			case R.id.action_save:
				saveToDo();
				break;
			case R.id.action_search:
				Activity_QuickSearch.showSearchWindow(context, "") ;
				break;
			case R.id.action_savetocontact: {
				if(numbers!=null && numbers.size()>0) {
					CommunicationUtils.saveToContacts(context, 0, numbers);
				}
				break;
			}
		}
		return false;
	}

	//save priority list record
	public void saveToDo () {
		try {
			// Notes that contain only whitespace are rejected with a toast, and the screen stays
			// open.
			if (edNotes.getText().toString().trim().equals( "" )) {//validation
				MsgHelper.ToastIt( Lang.getString( context, R.string.notes_are_empty ) );
			} else {
				//assign values
				ContentValues cv = new ContentValues() ;
				cv.put("LAST_TIME", DateUtils.getDateTimeStr() ) ;
				cv.put( "TASK_NAME", "") ;
				cv.put( "TASK_TYPE", TASK_TYPE ) ;
				// An existing entry keeps its original TASK_TIME; a new one is stamped with the
				// current time, like LAST_TIME.
				cv.put( "TASK_TIME", RECORD_ID>0 ? toDo.record().getAsString( "TASK_TIME" ) : DateUtils.getDateTimeStr() ) ;
				cv.put( "TASK_NOTE", edNotes.getText().toString() ) ;
				cv.put("CONTACT_URI",edCategory.getTag()==null ? "" : edCategory.getTag().toString());
				cv.put( "ASSET_ID", 0 ) ;

				// The record's attachment list is replaced with the helper's current list, so
				// attachments removed on screen are dropped as well.
				toDo.attachments.alAttachments.clear() ;
				CustomAdapter.merge( attachmentHelper.alAttachments, toDo.attachments.alAttachments );

				// The reminder is saved disabled, carrying only the planned-for value as its
				// repeat frequency. The reminded flag survives only for an existing record, and
				// the remaining fields are reset.
				toDo.reminder.changed = true;
				toDo.reminder.enabled = false;
				toDo.reminder.reminded = (RECORD_ID>0) && toDo.reminder.reminded;
				toDo.reminder.remindOn = DateUtils.getDateTimeStr() ;

				toDo.reminder.repeatFrq = edPlannedFor.getTag().toString() ;
				toDo.reminder.msgMode = "" ;
				toDo.reminder.msgAlt = "" ;
				toDo.reminder.frqDays = 0 ;
				toDo.reminder.snooze_total = 0.0 ;
				toDo.saveOrUpdate( RECORD_ID, cv ) ;
				setResult(RES_REFRESH, getIntent()) ;

				// After an existing entry is saved, its reminder ID is taken off the
				// missed-reminder list, and the widget is redrawn.
				if(RECORD_ID>0) NotificationAlert.removeMissedReminderIDFromList(context, toDo.reminder.ID);

				Widget_PriorityList.updateForced(this);
				isContentChanged = false ;

				hideFocus(getCurrentFocus()==null ? edNotes : getCurrentFocus());
				finish();
			}
		} catch (Exception e) {
			// Any failure while saving is shown as a toast, and the screen stays open.
			MsgHelper.ToastIt( e.toString() ) ;
		}

	}

	/**
	 * Yes goes through saveToDo, which can still stop on empty notes; No finishes without setting
	 * a result.
	 */
	public void confirmCancel () {
		if ( isContentChanged ) {
			new AlertDialog.Builder( context ).setTitle( R.string.action_confirm ).setMessage( R.string.msg_save_changes )
					.setPositiveButton( R.string.action_yes_need, ( di, index ) -> {di.cancel(); saveToDo(); } )
					.setNegativeButton( R.string.action_no_need,  ( di, index ) -> {di.cancel(); finish(); } )
					.setCancelable( true )
					.show() ;
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy () {
		hideFocus( getCurrentFocus() );
		activityToDoEntryPLST = null ;
		super.onDestroy();
	}

	/**
	 * Reads the PCTG rows from para, sorted by DESCRIPTION. If the query fails, the method returns
	 * and the previous lists are kept.
	 */
	private void refreshPlanCategories () {
		String strSql = "SELECT ID,PCODE,DESCRIPTION,0 CNT,100 ORD,READONLY FROM para WHERE PTYPE='PCTG' ORDER BY DESCRIPTION";
		try (Cursor DT = Db.rawQuery(strSql, null)) {
			alPlanCategories = Http.cursorToContentValuesList(DT);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			if (alPlanCategories == null) alPlanCategories = new ArrayList<>();

			// The names array always has at least one slot, so the dialog always shows an item.
			// With no rows, both the name and the code become the "no category" text, and
			// onEditClick tells this placeholder apart by checking that alPlanCategories is empty.
			alPlanCategoriesNames = new String[alPlanCategories.size()==0 ? 1 : alPlanCategories.size()];
			alPlanCategoriesCodes = new ArrayList<>();
			if (alPlanCategories.size()>0) {
				for (int a = 0; a < alPlanCategories.size(); a++) {
					alPlanCategoriesNames[a] = alPlanCategories.get(a).getAsString("DESCRIPTION");
					alPlanCategoriesCodes.add(alPlanCategories.get(a).getAsString("PCODE"));
				}
			} else {
				alPlanCategoriesNames[0] = Lang.getString(context, R.string.msg_no_category);
				alPlanCategoriesCodes.add(Lang.getString(context, R.string.msg_no_category));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
