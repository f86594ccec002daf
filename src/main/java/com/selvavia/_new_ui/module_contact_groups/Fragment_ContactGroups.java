/*
 * Shows contact groups as an indented tree of rows and lets the user pick, view or edit them,
 * depending on a view mode read from the fragment arguments. refreshData rebuilds the flat list
 * alItems through the recursive getGroupList, then inflates one row per entry into llItems, so a
 * row's child index always equals its list index. Each row stores that index in a hidden text
 * view, which the shared click listener parses back to find its record, and toggleList relies on
 * the same alignment. Dialogs and started activities report back through mAfterDialog or
 * onActivityResult, and both rebuild the list.
 */
package main.java.com.selvavia._new_ui.module_contact_groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_messaging.Activity_ComposeMessages;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class Fragment_ContactGroups extends FragmentEx {
	
	
	/**
	 * Argument key that selects one of the three modes below; it is also passed on to started
	 * activities so that they open in a matching mode.
	 */
	public final static String _VIEW_MODE = "VIEW_MODE";
	public final static int _VIEW_MODE_PICK = 0, _VIEW_MODE_VIEW = 1, _VIEW_MODE_EDIT = 2;
	
	
	/**
	 * Defaults to edit mode, and initView replaces it with the argument value before the first
	 * refresh.
	 */
	private int VIEW_MODE = _VIEW_MODE_EDIT;
	private ContactGroups contactGroups;
	/**
	 * Flat, depth-first list of rows; a record's position here is also its row's index in llItems.
	 */
	private ArrayList<ContactGroups.Record> alItems;
	private ScrollView svItems;
	private LinearLayout llItems;
	
	
	/**
	 * Shared callback for the group dialogs; it rebuilds the list only when the callback reports
	 * isNew as true.
	 */
	private final DialogGroups.AfterDialog mAfterDialog = new DialogGroups.AfterDialog() {
		@Override
		public void run(boolean isNew) {
			if(isNew){
				refreshData();
			}
		}
	};

	
    public Fragment_ContactGroups() {
    	
    }
    
    public static Fragment_ContactGroups newInstance() {
    return newInstance(null);
  	}

  	/**
  	 * Uses the caller's bundle if one is given and writes the module id and title into it,
  	 * replacing any values already stored under those keys.
  	 */
  	public static Fragment_ContactGroups newInstance(Bundle b) {
	  	Fragment_ContactGroups frag = new Fragment_ContactGroups();
	  	if (b == null){
	      b = new Bundle();
	  	}
	  	b.putInt("FRAGMENT_ID", Modules.CONTACT_GROUPS);
	  	b.putInt("FRAGMENT_TITLE", R.string.label_contact_groups);
	  	frag.setArguments(b);
  		return frag;
  	}
  	
  	
  	
  	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
        mRootView = inflater.inflate(R.layout.__fragment_contact_groups, container, false);
        
        // initView must run before refresh, because refreshData needs llItems, alItems and
        // contactGroups to be set up.
        initView();
        refresh();
        return mRootView;
    }
	
	@Override
  	public void refresh(){
  		super.refresh();
  		refreshData();
  	}
	
  	@Override
  	public void refresh(Bundle b){
  		super.refresh(b);
  		refreshData();
  	}
  	
  	/**
  	 * Rebuilds the list for every request and result code, so changes made in the members screen
  	 * or the edit screen are shown on return.
  	 */
  	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
      	refreshData();
	}
  	
  	
  	@Override
  	public void onPrepareOptionsMenu(Menu menu) {
  		super.onPrepareOptionsMenu(menu);
  	}
  	
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		// Any exception is logged, and control falls through to the superclass handler.
  		try{
  			switch(item.getItemId()) {
	  		case android.R.id.home:
	  		// Home and close both finish the host activity rather than just this fragment.
	  		case R.id.action_close: mListener.getMainActivity().finish(); return true;
	  		case R.id.action_add:
	  			// Zeros for the second and third arguments open the dialog as in the root-level
	  			// add row, which is built with parent id 0.
	  			DialogGroups.show(context, 0, 0, mAfterDialog);
	  			return true;
	  		case R.id.action_edit:
	  			Intent intent = new Intent(context, Activity_ContactGroups.class);
	  			intent.putExtra(_VIEW_MODE, _VIEW_MODE_EDIT);
	  			startActivityForResult(intent, 1);
	  			return true;
	  		case R.id.action_refresh_numbers:
	        	ContactGroupMembers contactGroupMembers = new ContactGroupMembers(context, Db);
	        	// Numbers are refreshed only when openAll succeeds; this case then falls through
	        	// to the superclass handler instead of returning true.
	        	if (contactGroupMembers.openAll()){
	        		Activity_GroupsMembers.refreshNumbers(context, contactGroupMembers.recordsList);
	        	}
	  			break;
	  		case R.id.action_search:
	  			Activity_QuickSearch.showSearchWindow(context, "");
	  			return true;
			}
  		}
		catch(Exception e){e.printStackTrace();}
  		return super.onOptionsItemSelected(item);
  	}
  	
  	
	
	private void initView(){
		try{
			svItems = mRootView.findViewById(R.id.svItems);
			llItems = mRootView.findViewById(R.id.llItems);
			
			alItems = new ArrayList<ContactGroups.Record>();
			contactGroups = new ContactGroups(context, Db);
			VIEW_MODE = getArgumentInt(_VIEW_MODE, _VIEW_MODE_EDIT);
		}
		catch(Exception e){e.printStackTrace();}
	}


	/**
	 * One listener serves the row and its four icons, and the clicked view's id selects the
	 * action.
	 */
	private final View.OnClickListener onButtonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A click on an icon resolves the row through the icon's parent, which the cast
			// requires to be the row layout.
			LinearLayout llItem = view.getId() != R.id.llItem ? (LinearLayout) view.getParent() : (LinearLayout) view;
			// The hidden position text was filled from the loop index in refreshData, so cPosition
			// indexes alItems directly.
			int cPosition = Integer.parseInt(((TextView)llItem.findViewById(R.id.tvItemPosition)).getText().toString());
			switch (view.getId()) {
				case R.id.llItem: {
					switch (VIEW_MODE) {
						case _VIEW_MODE_PICK: {
							// With SMS_AFTER, picking a group opens the send-message dialog with
							// the text passed in EXTRA_TEXT; the activity returns RESULT_OK and
							// finishes when that dialog's callback runs.
							if (getArgumentBoolean("SMS_AFTER", false)){
								Reminder.showSendMessage(context, 0, alItems.get(cPosition).ID, getArgumentString(Intent.EXTRA_TEXT, ""), new Activity_ComposeMessages.AfterDialog() {
									@Override
									public void run(boolean sent) {
										getActivity().setResult(Activity.RESULT_OK);
										getActivity().finish();
									}
								}, false);
							}
							else {
								Intent returnIntent = new Intent();
								// A "SELECT" row returns its parent id; the leading row at
								// position 0 returns id 0 with the name "All Groups".
								if (alItems.get(cPosition).READONLY.equals("SELECT")){
									returnIntent.putExtra("ID", cPosition > 0 ? alItems.get(cPosition).PID : 0);
									returnIntent.putExtra("NAME", cPosition > 0 ? alItems.get(cPosition -1).GRP_NAME : "All Groups");
								}
								else {
									returnIntent.putExtra("ID", alItems.get(cPosition).ID);
									returnIntent.putExtra("NAME", alItems.get(cPosition).GRP_NAME);
								}
								getActivity().setResult(Activity.RESULT_OK, returnIntent);
								getActivity().finish();
							}
						}
						break;
						case _VIEW_MODE_EDIT: {
							// The "ADD" row passes its PID so that the new group goes under that
							// parent; any other row opens the options menu.
							if (alItems.get(cPosition).READONLY.equals("ADD")) {
								DialogGroups.show(context, 0, alItems.get(cPosition).PID, mAfterDialog);
							} else {
								showOptions(cPosition);
							}
						}
						break;
						case _VIEW_MODE_VIEW: {
							showOptions(cPosition);
						}
						break;
					}
				}
				break;

				case R.id.imgExpand: {
					toggleList(cPosition, false, false);
				}
				break;

				case R.id.imgEdit: {
					// Groups with a positive MYPLACE_ID can't be edited or deleted from here; a
					// toast is shown instead.
					if (alItems.get(cPosition).MYPLACE_ID > 0) {
						MsgHelper.ToastIt(R.string.msg_my_places_groups_are_not_editable);
				}
					else {
						DialogGroups.show(context, alItems.get(cPosition).ID, 0, mAfterDialog);
				}
				}
				break;
				case R.id.imgDelete: {
					if (alItems.get(cPosition).MYPLACE_ID > 0) {
						MsgHelper.ToastIt(R.string.msg_my_places_groups_are_not_editable);
				}
					else {
						confirmDelete(alItems.get(cPosition).ID, alItems.get(cPosition).HAS_CHILD);
				}
				}
				break;

				case R.id.imgContacts: {
					Intent intent = new Intent(context, Activity_GroupsMembers.class);
					intent.putExtra("ID", alItems.get(cPosition).ID);
					intent.putExtra("GRP_NAME", alItems.get(cPosition).GRP_NAME);
					intent.putExtra(_VIEW_MODE, VIEW_MODE);
					startActivityForResult(intent, 100);
			}
				break;
			}
		}
	};


	/**
	 * Clears the stored search string before rebuilding, so the full tree is shown instead of
	 * search hits.
	 */
	private void refreshDataEmpty(){
		getArgBundle().putString("searchString", "");
		refreshData();
	}
	
	private void refreshData(){
		
		try{
			// Rebuilds alItems from the root, at level 0 with the list cleared, before any row
			// views are made.
			getGroupList(0, 0, true);
			llItems.removeAllViews();
			for (int i = 0; i < alItems.size(); i++) {
				LinearLayout mLLItem = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.__fragment_contact_groups_list_item, null);
				TextView tvItem = mLLItem.findViewById(R.id.tvItem);
				TextView tvItemId = mLLItem.findViewById(R.id.tvItemID);
				TextView tvItemPosition = mLLItem.findViewById(R.id.tvItemPosition);
				TextView tvItemParent = mLLItem.findViewById(R.id.tvItemParent);
				TextView tvHasChild = mLLItem.findViewById(R.id.tvHasChild);
				ImageView imgContacts = mLLItem.findViewById(R.id.imgContacts);
				ImageView imgExpand = mLLItem.findViewById(R.id.imgExpand);
				ImageView imgEdit = mLLItem.findViewById(R.id.imgEdit);
				ImageView imgDelete = mLLItem.findViewById(R.id.imgDelete);
				imgExpand.setVisibility(alItems.get(i).HAS_CHILD ? View.VISIBLE : View.GONE);
				// Edit and delete icons start hidden, and only edit mode shows them.
				imgEdit.setVisibility(View.GONE);
				imgDelete.setVisibility(View.GONE);
				switch (VIEW_MODE) {
				case _VIEW_MODE_PICK:
					break;
				case _VIEW_MODE_VIEW:
					break;
				case _VIEW_MODE_EDIT:
					imgEdit.setVisibility(alItems.get(i).READONLY.equals("ADD") ? View.GONE : View.VISIBLE);
					// Delete stays hidden for "T" rows and for groups with children; otherwise it
					// follows the edit icon, so "ADD" rows never show it either.
					imgDelete.setVisibility((alItems.get(i).READONLY.equals("T") || alItems.get(i).HAS_CHILD) ? View.GONE : imgEdit.getVisibility());
					if (imgEdit.getVisibility() == View.VISIBLE){
						// Long press is wired only on rows that show the edit icon; option 0 opens
						// the group dialog with this row's ID in the third argument, the slot that
						// the "ADD" row fills with its parent id.
						mLLItem.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								// The position is read again from the pressed view, since the loop
								// variable i isn't captured by the listener.
								final int cPosition = Integer.parseInt(((TextView)view.findViewById(R.id.tvItemPosition)).getText().toString());
								new AlertDialog.Builder(context)
										.setItems(R.array.contact_groups_options, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case 0: {
												DialogGroups.show(context, 0, alItems.get(cPosition).ID, mAfterDialog);
											}
											break;
											case 1:
												break;
										}
									}
								}).create().show();
								return true;
							}
						});
					}
					break;
				}
				
				
				int memberCount = 0;
				if(alItems.get(i).READONLY.equals("ADD")){
					tvItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.__add_white_32dp, 0, 0, 0);
					imgContacts.setVisibility(View.GONE);
				}
				else if(alItems.get(i).READONLY.equals("SELECT")){
					imgContacts.setVisibility(View.GONE);
				}
				else {
					if (alItems.get(i).MYPLACE_ID > 0) {
						tvItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.__module_my_places_white_32dp, 0, 0, 0);
					}
					imgContacts.setVisibility((VIEW_MODE == _VIEW_MODE_PICK ? View.GONE : View.VISIBLE));
					// The count covers the ID list that getChildIDs returns for this group; it
					// stays 0 for "ADD" and "SELECT" rows, so those rows show no count.
					memberCount = contactGroups.getMemberCount(contactGroups.getChildIDs(alItems.get(i).ID));
				}
				
				// A positive count is appended in brackets, for example a group named Family with
				// 4 members reads "Family (4)".
				tvItem.setText(alItems.get(i).GRP_NAME + (memberCount > 0 ? " (" + String.valueOf(memberCount) + ")" : ""));
				// A non-empty MORE_INFO is shown as a small second line with the last-contact
				// time; both branches pass the text through Html.fromHtml so that group names are
				// rendered the same way.
				if (!alItems.get(i).MORE_INFO.equals("")){
					tvItem.setText(Html.fromHtml(tvItem.getText().toString() + "<br><small><small>last contacted: " + DateUtils.getLocalDateTime(alItems.get(i).MORE_INFO) + "</small></small>"));
				}
				else {
					tvItem.setText(Html.fromHtml(tvItem.getText().toString()));
				}
				tvItemId.setText(String.valueOf(alItems.get(i).ID));
				tvItemPosition.setText(String.valueOf(i));
				tvItemParent.setText(String.valueOf(alItems.get(i).PID));
				tvHasChild.setText(alItems.get(i).HAS_CHILD ? "T" : "F");
				// Rows below the top level start hidden, and toggleList shows them when their
				// parent is expanded.
				mLLItem.setVisibility(alItems.get(i).LEVEL > 0 ? View.GONE : View.VISIBLE);
				mLLItem.setOnClickListener(onButtonsClickListener);
				imgContacts.setOnClickListener(onButtonsClickListener);
				imgExpand.setOnClickListener(onButtonsClickListener);
				imgEdit.setOnClickListener(onButtonsClickListener);
				imgDelete.setOnClickListener(onButtonsClickListener);
				llItems.addView(mLLItem);

				// Indents 70 pixels per level, for example a level 2 row gets 140 of left padding.
				mLLItem.setPadding(alItems.get(i).LEVEL * 70, 0, 0, 0);
			}
			if ((VIEW_MODE == _VIEW_MODE_EDIT) || (VIEW_MODE == _VIEW_MODE_VIEW)) {
				// The item count passed to the usage alert leaves out one row from alItems.size().
				UsageNotifications.getInstance(context, Db).showUsageAlert(UsageNotifications.SRC_CONTACT_GRP, UsageNotifications.SRC_CONTACT_GRP_SECTION_EMPTY, mRootView, svItems, contactGroups.getRecordCount(), alItems.size() - 1);
				svItems.setVisibility((alItems.size() == 0 ? View.GONE : View.VISIBLE));
				LinearLayout.LayoutParams llp = ((LinearLayout.LayoutParams) svItems.getLayoutParams());
				// With a single row the scroll view wraps its content; otherwise it takes weight 1
				// with height 0 to fill the space left in the parent layout.
				if (alItems.size() == 1) {
					llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					llp.weight = 0;
				}
				else {
					llp.height = 0;
					llp.weight = 1;
				}
				svItems.setLayoutParams(llp);
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		
	}
	
	
	
	/**
	 * Appends the subtree under pID depth-first, each group followed by its descendants; reinit
	 * clears the list only for the outermost call.
	 */
	private void getGroupList(int pID, int level, boolean reinit){
		if(reinit){
			alItems.clear();
		}
		
		// Argument ids such as "4, 9" become the SQL clause " AND CG.ID NOT IN (4,9)", or an empty
		// string when no valid id remains.
		String excludeIDs = toIdList(getArgumentString("EXCLUDE_IDs", ""));
		excludeIDs = (TextUtils.isEmpty(excludeIDs) ? "" : " AND CG.ID NOT IN (" + excludeIDs + ")");
		
		String searchString = getArgumentString("searchString", "");
		// A non-empty search returns a flat list of hits at once, with no "SELECT" or "ADD" rows
		// and no recursion.
		if(!TextUtils.isEmpty(searchString)){
			if(contactGroups.openSearch(excludeIDs, 0, searchString, Activity_Base.publicSearchMode)){
				for(ContactGroups.Record record : contactGroups.recordsList){
					alItems.add(ContactGroups.Record.from(record));
				}
			}
			return;
		}
		
		String addGroupLabel = Lang.getString(context, R.string.action_add_a_group);
		// In pick mode the list starts with a level 0 "SELECT" row for all groups, unless the
		// NON-ZERO argument is true.
		if ((level == 0) && (VIEW_MODE == _VIEW_MODE_PICK) && (getArgumentBoolean("NON-ZERO", false) == false)){
			alItems.add(ContactGroups.Record.selectable(0, 0, ""));				
		}	
		if(contactGroups.openChildren(pID, level, excludeIDs, "", Activity_Base.publicSearchMode)){
			// The records are copied into a local list first, because the recursive calls below
			// run openChildren on the same contactGroups object.
			ArrayList<ContactGroups.Record> alTmpItems = new ArrayList<ContactGroups.Record>();
			merge(contactGroups.recordsList, alTmpItems);
			
			int ID = 0;
			// In a nested call the last entry in alItems is the parent that the caller added just
			// before recursing, so it is marked HAS_CHILD and its id and name are kept for the
			// extra rows.
			if((level > 0) && (alItems.size() > 0) && (alTmpItems.size() > 0)){
				alItems.get(alItems.size()-1).HAS_CHILD = true;
				ID = alItems.get(alItems.size()-1).ID;
				String label = alItems.get(alItems.size()-1).GRP_NAME;
				if (VIEW_MODE == _VIEW_MODE_PICK){
					alItems.add(ContactGroups.Record.selectable(level, ID, label));				
				}	
			}
			
			// For example, in edit mode with root groups A(1) and C(3), and B(2) under A, the list
			// becomes A, B, an "ADD" row under A, C, and a root "ADD" row.
			for (int i = 0; i < alTmpItems.size(); i++) {
				alItems.add(ContactGroups.Record.from(alTmpItems.get(i)));
				getGroupList(alTmpItems.get(i).ID, level + 1, false);
			}
			
			// An "ADD" row with the parent's id closes each non-empty child level, but only in
			// edit mode.
			if((level > 0) && (alItems.size() > 0) && (alTmpItems.size() > 0)){
				switch(VIEW_MODE){
				case _VIEW_MODE_PICK: break;
				case _VIEW_MODE_VIEW: break;
				case _VIEW_MODE_EDIT: alItems.add(ContactGroups.Record.addable(level, ID, addGroupLabel));  break;
				}
			}
		}
		
		// Only the outermost call adds the root "ADD" row, so it always comes last.
		if(level == 0){
			switch(VIEW_MODE){
			case _VIEW_MODE_PICK: break;
			case _VIEW_MODE_VIEW: break;
			case _VIEW_MODE_EDIT: alItems.add(ContactGroups.Record.addable(0, 0, addGroupLabel));  break;
			}
		}
		
	}
	
	/**
	 * Keeps only the parts that parse as longs, for example "1, 2,x,,3" gives "1,2,3"; parts that
	 * fail to parse are logged and dropped, and null gives an empty string.
	 */
	private static String toIdList(String ids){
		StringBuilder sb = new StringBuilder();
		if (ids == null){
			return "";
		}
		for (String part : ids.split(",")){
			String p = part.trim();
			if (p.length() == 0){
				continue;
			}
			try {
				long value = Long.parseLong(p);
				// A comma is written only between kept values, so dropped parts leave no empty
				// slots.
				if (sb.length() > 0){
					sb.append(',');
				}
				sb.append(value);
			}
			catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Adds a Record.from result for each source record to the end of alTo, and leaves alFrom as it
	 * was.
	 */
	public static void merge(ArrayList<ContactGroups.Record> alFrom, ArrayList<ContactGroups.Record> alTo){
		for(int i = 0; i < alFrom.size(); i++){
			alTo.add(ContactGroups.Record.from(alFrom.get(i)));
		}
	}
	
	
	private void showOptions(final int cPosition){
		new AlertDialog.Builder(context)
				.setTitle(alItems.get(cPosition).GRP_NAME)
				.setItems(R.array.popup_options_group_call_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String option = "x";
				String optionName = "";
				// Item indices follow the order of the popup_options_group_call_options array;
				// cases 2, 3, 5 and 8 only set option codes for the to-do screen opened below.
				switch (item){
					case 7: {
						Intent intent = new Intent(context, Activity_Messaging_Chats.class);
						intent.putExtra("SEARCH_GRP_ID", alItems.get(cPosition).ID);
						intent.putExtra("SEARCH_GRP_NAME", alItems.get(cPosition).GRP_NAME);
						startActivity(intent);
					}
					break;
					case 1: Reminder.showSendMessage(context, 0, alItems.get(cPosition).ID, "", null, false); break;
					case 0: {
						Intent intent = new Intent(context, Activity_GroupsMembers.class);
						intent.putExtra("ID", alItems.get(cPosition).ID);
						intent.putExtra("GRP_NAME", alItems.get(cPosition).GRP_NAME);
						intent.putExtra(_VIEW_MODE, VIEW_MODE);
						intent.putExtra("CALL_NOW", true);
						startActivityForResult(intent, 100);
					}
					break;
					case 2: option = "CALL"; optionName = "Call Contact"; break;
					case 3: option = "SMS"; optionName = "Timed Message"; break;
					case 4: {
						// Chat needs a stored P_EMAIL; without one the login screen opens with
						// FORCE and SHOW_WARNING, and the method returns before the to-do step.
						if((Settings.getString(context, Db, "P_EMAIL") == null) || (Settings.getString(context, Db, "P_EMAIL").equals(""))){
							Intent intent = new Intent(context, Activity_Login.class);
							intent.putExtra("FORCE", true);
							intent.putExtra("SHOW_WARNING", true);
							context.startActivity(intent);
							return;
						}
						Intent intent = new Intent(context, Activity_GroupsMembers.class);
						intent.putExtra("ID", alItems.get(cPosition).ID);
						intent.putExtra("GRP_NAME", alItems.get(cPosition).GRP_NAME);
						// Members open in pick mode here, whatever the current mode is.
						intent.putExtra(_VIEW_MODE, _VIEW_MODE_PICK);
						intent.putExtra("FOR_CHAT", true);
						startActivityForResult(intent, 100);
					}
					break;
					// Option "" differs from the "x" default, so this case still opens the to-do
					// screen, with an empty task type and name.
					case 5: option = ""; optionName = ""; break;
					case 6: {
						Bundle b = new Bundle();
						b.putBoolean("FROM_GROUP", true);
						b.putInt("GROUP_ID", alItems.get(cPosition).ID);
						Activity_QuickSearch.showSearchWindow(context, "Group: " + alItems.get(cPosition).GRP_NAME, b);
					}
					break;
					case 8: option = "S"; optionName = ""; break;
					case 9: {
						Intent intent = new Intent(context, Activity_GroupsMembers.class);
						intent.putExtra("ID", alItems.get(cPosition).ID);
						intent.putExtra("GRP_NAME", alItems.get(cPosition).GRP_NAME);
						intent.putExtra(_VIEW_MODE, VIEW_MODE);
						startActivityForResult(intent, 100);
					}
					break;
				}
				// "S" sets SEND to true and sends an empty task type; the other codes are sent as
				// the task type.
				if (!option.equals("x")){
					Intent intent = new Intent(context, Activity_ToDoEntry_GNRL.class);
					intent.putExtra("SEND", option.equals("S"));
					intent.putExtra("TASK_TYPE", option.equals("S") ? "" : option);
					intent.putExtra("TASK_TYPE_NAME", optionName);
					intent.putExtra("GRP_ID", alItems.get(cPosition).ID);
					intent.putExtra("GRP_NAME", alItems.get(cPosition).GRP_NAME);
					startActivity(intent);
				}
			}
		}).setNeutralButton(R.string.action_cancel, null).show();
	}
	
	private void confirmDelete(final int ID, boolean hasChild){
		// A group with children isn't offered for deletion; a toast is shown and no dialog opens.
		if(hasChild){
			MsgHelper.ToastIt(Lang.getString(context, R.string.msg_unable_to_delete_tree_parent));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.action_confirm);
		builder.setMessage(Lang.getString(context, R.string.msg_delete_confirm));
		builder.setIcon(R.drawable.launcher_icon);
		builder.setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Members are deleted only after the group is, and the list is rebuilt only when
				// both deletions return true.
				if(new ContactGroups(context, Db).delete(ID)){
					if(new ContactGroupMembers(context, Db).deleteAll(ID)){
						refreshData();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.action_no_no, null);
		builder.create().show();
	}
	
	/**
	 * Shows or hides the descendants of row current; fromParent keeps the stored state, and
	 * setToZero forces a collapse.
	 */
	private void toggleList(int current, boolean fromParent, boolean setToZero){
		boolean isExpanded = alItems.get(current).EXPANDED;
		// A direct click flips EXPANDED, a call from a parent reuses the child's own stored state,
		// and setToZero treats it as collapsed.
		if(!setToZero) {
			if(!fromParent)
				isExpanded = (!isExpanded ? true : false);
		}
		else{
			isExpanded = false;
		}
		
		int level = alItems.get(current).LEVEL;
		// Only the clicked row updates its stored state and arrow rotation; rows reached from a
		// parent keep their EXPANDED flag.
		if(!fromParent){
			alItems.get(current).EXPANDED = isExpanded;
			((ImageView)llItems.getChildAt(current).findViewById(R.id.imgExpand)).setRotation(isExpanded ? 90.0F : 0.0F);
		}
		// The scan walks forward from the row and stops at the first row at the same or a higher
		// level, which ends the subtree in the depth-first list.
		for(int i = current + 1; i < alItems.size(); i++){
			// Direct children follow the new state, and a child with children recurses: it shows
			// its own children only if it was expanded itself, and forces them hidden when the
			// parent collapses.
			if((alItems.get(i).LEVEL - level) == 1){
				((LinearLayout)llItems.getChildAt(i)).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
				if(alItems.get(i).HAS_CHILD){
					toggleList(i, true, !isExpanded);
				}
			}
			else if((alItems.get(i).LEVEL - level) > 1){
				// deeper descendants are handled by the recursive call
			}
			else{
				break;
			}
		}
	}
}
