/*
 * Keeps a member's milestones and their dated items in step with a milestone template, and handles
 * their opening, saving, deleting and completion. startMileStoneIfRequired checks the template and
 * the member, then either calls startMilestone or renames the member's existing milestones.
 * startMilestone saves the milestone header first, and only then does saveNextItems create the
 * items and reminders, because they need the saved milestone ID. The fields ID, milestones and
 * milestoneItems are state shared between calls: an open or save must come before saveItems or
 * delete(). completeItem is static, builds its own helpers, and records the completion, a log
 * entry and reminder removal.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectManager;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectSchedule;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectScheduleReminders;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class MilestoneManager {
	private final String TAG = this.getClass().toString();
	protected Context context;
	protected SQLiteDatabase Db;
	/**
	 * Milestone key used by delete(). open, openItems and delete(int, ...) set it even when the
	 * later load or delete fails.
	 */
	public int ID;
	public Milestones milestones;
	public MilestoneItems milestoneItems;
	public TemplateMilestonePoints templateMilestonePoints;

	/**
	 * Its ID selects the template milestone used by startMileStoneIfRequired and openChildWithMID.
	 */
	public static final Motherhood.ProjectInfo PROJECT_MILESTONE = new Motherhood.ProjectInfo(1, 0, 0, false);

	public MilestoneManager(Context context,SQLiteDatabase db){
		this.context = context;
		this.Db = db;
		milestones = new Milestones(context,Db);
		milestoneItems = new MilestoneItems(context,Db);
		templateMilestonePoints = new TemplateMilestonePoints(context,Db);
	}
	public boolean open(int ID){
		try{
			this.ID = ID;
			return milestones.open(this.ID);
		}catch (Exception ex){
			Log.e(TAG + ".open",ex.toString());
			return false;
		}
	}

	/**
	 * Loads the items of milestone ID into milestoneItems rather than the milestone header. It
	 * logs under the same ".open" suffix as open.
	 */
	public boolean openItems(int ID){
		try{
			this.ID = ID;
			return milestoneItems.openEvents(this.ID);
		}catch (Exception ex){
			Log.e(TAG + ".open",ex.toString());
			return false;
		}
	}

	public boolean openAll(){
		try{
			return milestones.openAll();
		}catch (Exception ex){
			Log.e(TAG + ".openAll",ex.toString());
			return false;
		}
	}

	public boolean save(){
		try{
			return milestones.save();
		}catch (Exception ex){
			Log.e(TAG + ".save",ex.toString());
			return false;
		}
	}

	/**
	 * Items are saved under milestones.record.ID, so the parent milestone must already be in that
	 * record, from open or save.
	 */
	public boolean saveItems(){
		try{
			return milestoneItems.saveAll(milestones.record.ID);
		}catch (Exception ex){
			Log.e(TAG + ".save",ex.toString());
			return false;
		}
	}

	public boolean delete(int ID, boolean confirm, final Runnable onDeleted){
		this.ID = ID;
		return delete(confirm,onDeleted);
	}

	/**
	 * With confirm set, the dialog is only shown and true is returned at once. The real delete and
	 * onDeleted run later from the Yes button, and No does nothing. Without confirm, the delete
	 * result is returned and onDeleted runs only on success.
	 */
	public boolean delete(boolean confirm, final Runnable onDeleted){
		try{
			if (confirm){
				new AlertDialog.Builder(context).setTitle(R.string.label_confirm)
						.setMessage(Lang.getString(context, R.string.label_confirm_delete))
						.setPositiveButton(R.string.action_yes_yes,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (delete())
									if (onDeleted!=null)
										onDeleted.run();
							}
						})
						.setNegativeButton(R.string.action_no_no, null)
						.show();
			}else{
				if (delete()){
					if (onDeleted!=null)
						onDeleted.run();
					return true;
				}
				return false;
			}
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".delete",ex.toString());
			return false;
		}
	}

	public boolean delete() {
		try {
			// The && short-circuits, so items are removed only after the milestone row delete
			// returns true.
			return milestones.delete(ID)
					&& milestoneItems.deleteAll(ID);
		} catch (Exception ex) {
			Log.e(TAG + ".delete", ex.toString());
			return false;
		}
	}

	/**
	 * Returns true only when a new milestone is started. The rename path and every other path
	 * return false. A member qualifies when DOB is non-empty and DateUtils.Age(DOB) is at most the
	 * template MILESTONE_DURATION. For example, age 2 with duration 5 starts a milestone dated
	 * from the DOB, while age 6 does not.
	 */
	public boolean startMileStoneIfRequired(int memberId){
		try{
			// This local variable shadows the field. this.milestones holds the member's own
			// milestones, and this local holds the template.
			TemplateMilestones milestones = new TemplateMilestones(context,Db);
			if (milestones.open(PROJECT_MILESTONE.ID)){
				TemplateMilestoneItemContents contents = new TemplateMilestoneItemContents(context,Db);
				// When no template contents load, a download is requested with a null argument.
				if (!contents.openAll())
					contents.downloadContentsData(null);
				Members members = new Members(context,Db);
				members.open(memberId);
				if (!openChildWithMID(memberId)){
					if (members.record.DOB!=null && !members.record.DOB.equals("")
							&& DateUtils.Age(members.record.DOB)<=milestones.record.MILESTONE_DURATION){
						return  startMilestone(PROJECT_MILESTONE.ID,memberId,
								members.record.NARRATION,members.record.DOB," - " + members.record.NAME);
					}
				}else{
					// openChildWithMID has filled recordsList. Each existing milestone is renamed
					// to the template name plus " - " and the member's current name, then saved.
					if (this.milestones.recordsList.size()>0){
						for(int i=0; i<this.milestones.recordsList.size(); i++){
							this.milestones.recordsList.get(i).MILESTONE_NAME = milestones.record.MILESTONE_NAME +  " - " + members.record.NAME;
							this.milestones.save(this.milestones.recordsList.get(i));
						}
					}
				}
			}
			return false;
		}catch (Exception ex){
			Log.e(TAG + ".startMileStoneIfRequired",ex.toString());
			return false;
		}
	}

	public boolean openChildWithMID(int memberId){
		try{
			// Clearing first keeps records from an earlier member out of the list the rename loop
			// walks.
			milestones.recordsList.clear();
			return milestones.openByMIDandMEMBERID(PROJECT_MILESTONE.ID,memberId);
		}catch (Exception ex){
			Log.e(TAG + ".openChildWithMID",ex.toString());
			return false;
		}
	}

	/**
	 * Builds a new milestone from template MID. Duration fields are copied from the template, and
	 * END_DATE is startDate plus that duration. Returns false if the template does not open or the
	 * header save fails. Otherwise it returns the result of saveNextItems.
	 */
	public boolean startMilestone(int MID, int memberId, String desc, String startDate, String nameSuffix){
		try{
			TemplateMilestones milestones = new TemplateMilestones(context,Db);
			if (milestones.open(MID)){
				// Clearing the shared record drops the key and values of any milestone opened
				// earlier before the new one is filled in.
				this.milestones.record.clear();
				this.milestones.record.MID = MID;
				this.milestones.record.MEMBER_ID = memberId;
				this.milestones.record.MILESTONE_NAME = milestones.record.MILESTONE_NAME + nameSuffix;
				this.milestones.record.MILESTONE_DURATION = milestones.record.MILESTONE_DURATION;
				this.milestones.record.MILESTONE_DURATION_TYPE = milestones.record.MILESTONE_DURATION_TYPE;
				this.milestones.record.ENTRY_TIME = DateUtils.getDateTimeStr();
				this.milestones.record.START_DATE = startDate;
				this.milestones.record.END_DATE = ProjectManager.calculateProjectEndDate(startDate,
						milestones.record.MILESTONE_DURATION,milestones.record.MILESTONE_DURATION_TYPE);
				this.milestones.record.DESCRIPTION = desc;
				if (this.milestones.save()){
					return saveNextItems(MID,startDate);
				}
			}
			return false;
		}catch (Exception ex){
			Log.e(TAG + ".startMilestone",ex.toString());
			return false;
		}
	}

	/**
	 * Reads milestones.record.ID, so it must run after the header is saved. Template items already
	 * present for this milestone are skipped, so repeated calls add only missing items. Returns
	 * true even when no template items open.
	 */
	public boolean saveNextItems(int MID,String startDate){
		try{
			TemplateMilestoneItems templateMilestoneItems = new TemplateMilestoneItems(context,Db);
			// A fresh local instance, separate from the milestoneItems field.
			MilestoneItems milestoneItems = new MilestoneItems(context,Db);
			MilestoneReminders reminders = new MilestoneReminders(context,Db);
			int milestoneID = milestones.record.ID;
			if (templateMilestoneItems.openNextEvents(MID,0)){
				for (int n=0;n<templateMilestoneItems.recordsList.size();n++){
					if (!milestoneItems.hasEvent(milestoneID,templateMilestoneItems.recordsList.get(n).ID)){
						MilestoneItems.Record record = new MilestoneItems.Record();
						record.ID = 0;
						record.MID = milestoneID;
						record.IID = templateMilestoneItems.recordsList.get(n).ID;
						record.ITEM_TYPE = templateMilestoneItems.recordsList.get(n).ITEM_TYPE;
						record.ITEM_NAME = templateMilestoneItems.recordsList.get(n).ITEM_NAME;
						record.DESCRIPTION = templateMilestoneItems.recordsList.get(n).DESCRIPTION;
						record.ENTRY_TIME = DateUtils.getDateTimeStr();
						// START_DATE is startDate plus ITEM_AFTER, and END_DATE is START_DATE plus
						// INCOMPLETE_AFTER. For example, 30 and 7 units give a start 30 units and
						// an end 37 units after startDate.
						record.START_DATE = ProjectManager.calculateEventDate(startDate, templateMilestoneItems.recordsList.get(n).ITEM_AFTER
								, templateMilestoneItems.recordsList.get(n).ITEM_AFTER_TYPE);
						record.END_DATE = ProjectManager.calculateEventDate(record.START_DATE,
								templateMilestoneItems.recordsList.get(n).INCOMPLETE_AFTER
								, templateMilestoneItems.recordsList.get(n).INCOMPLETE_AFTER_TYPE);
						record.ITEM_STATUS = ProjectSchedule.getCurrentScheduleStatus(record.START_DATE, record.END_DATE);
						record.ALERT_BEFORE_TYPE = templateMilestoneItems.recordsList.get(n).ALERT_BEFORE_TYPE;
						record.ALERT_BEFORE = templateMilestoneItems.recordsList.get(n).ALERT_BEFORE;
						record.INCOMPLETE_REMINDER = templateMilestoneItems.recordsList.get(n).INCOMPLETE_REMINDER;
						record.INCOMPLETE_AFTER_TYPE = templateMilestoneItems.recordsList.get(n).INCOMPLETE_AFTER_TYPE;
						record.INCOMPLETE_AFTER = templateMilestoneItems.recordsList.get(n).INCOMPLETE_AFTER;
						record.FAILURE_REMINDER = templateMilestoneItems.recordsList.get(n).FAILURE_REMINDER;
						record.FAILURE_AFTER_TYPE = templateMilestoneItems.recordsList.get(n).FAILURE_AFTER_TYPE;
						record.FAILURE_AFTER = templateMilestoneItems.recordsList.get(n).FAILURE_AFTER;
						record.DOCTOR_REMINDER = templateMilestoneItems.recordsList.get(n).DOCTOR_REMINDER;
						record.DOCTOR_REMINDER_AFTER_TYPE = templateMilestoneItems.recordsList.get(n).DOCTOR_REMINDER_AFTER_TYPE;
						record.DOCTOR_REMINDER_AFTER = templateMilestoneItems.recordsList.get(n).DOCTOR_REMINDER_AFTER;
						int MIID = milestoneItems.save(record);
						// Reminders are made only when the computed status is not "NoData". They
						// are keyed by the item row ID that save returned.
						if (!record.ITEM_STATUS.equals("NoData")){
							reminders.createAndSaveAllReminders(templateMilestoneItems.recordsList.get(n),milestoneID,MIID,record.START_DATE,record.END_DATE);
						}
					}
				}
			}
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".saveNextEvents",ex.toString());
			return false;
		}
	}

	/**
	 * Stores the completion date and status on item MIID. Only when that save succeeds does it
	 * write an "MLIT" log entry with optional attachments and remove the item's reminders. Returns
	 * false if the item does not open or an exception occurs.
	 */
	public static boolean completeItem(Context context, SQLiteDatabase db, int MIID, String completedDate,
			String itemStatus, String desc, ArrayList<ContentValues> attachments){
		try{
			MilestoneItems items = new MilestoneItems(context,db);
			MyLogs logs = new MyLogs(context,db);
			if (items.open(MIID)){
				items.record.COMPLETED_DATE = completedDate;
				items.record.ITEM_STATUS = itemStatus;
				boolean saved = items.save();
				if (saved){
					// Loads any log entry for this item under type "MLIT" before its fields are
					// overwritten and saved.
					logs.openTransaction(MIID,"MLIT");
					logs.record.PID = items.record.ID;
					logs.record.PTYPE = "MLIT";
					logs.record.TRN_DATE = completedDate;
					logs.record.TRN_NAME = items.record.ITEM_NAME;
					logs.record.TRN_DESC = desc;
					logs.record.TRN_TYPE = "MLIT";
					int transId = logs.save();
					if (attachments != null){
						logs.attachments.alAttachments.clear();
						// The log's attachment list is replaced by the given values and saved
						// under the new transaction ID with "H".
						CustomAdapter.merge(attachments, logs.attachments.alAttachments);
						logs.attachments.save(transId, "H", false);
					}
				}
				// The item's reminders are removed only when the status save succeeded and the
				// milestone opens. The method returns false if the status save failed.
				MilestoneManager manager = new MilestoneManager(context,db);
				if (saved && manager.open(items.record.MID)){
					MilestoneReminders reminders = new MilestoneReminders(context,db);
					// Passing the item ID as IID limits the delete to this item's reminders within
					// the milestone.
					reminders.deleteAll(items.record.MID,items.record.ID);
				}
				return saved;
			}
			return false;
		}catch (Exception ex){
			Log.e("MilestoneManager.completeSchedule",ex.toString());
			return false;
		}
	}
}
