/*
 * Builds the filter panel for the log list, with two pick fields for log type and member, and
 * keeps their chosen ids and labels in the mFilterData bundle inherited from Filters_Common.
 * attach inflates the fields. init and resetFilter write the "all" defaults. dataToView and
 * viewToData copy id/label pairs between the bundle and the field tags and texts, and getFilter
 * turns the stored ids into a SQL fragment beginning with " AND ". The member id is kept as
 * "TYPE:ID", and getFilter splits it to choose which subqueries to add. The picker dialogs are
 * static so other screens can reuse them; they report the choice through AfterSelection.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.Milestones;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLogTypes;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogTypes;

/**
 * Adds the log-specific type and member keys on top of the common filter behaviour; the field
 * references are null until attach has run.
 */
public class Filters_MyLogs extends Filters_Common {
    public LinearLayout llFiltersMyLogs;

    public EditText edFiltersMyLogsTypes;
    public EditText edFiltersMyLogsMember;
    /**
     * Wrapper of the member field, hidden as a whole when isAppJA is true.
     */
    public TextInputLayout edtFiltersMyLogsMember;

    public Filters_MyLogs(ActivityEx activityEx) {
        super(activityEx);
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        // init puts the four log keys back to empty ids and "all" labels, so after a reset
        // hasFilter(47) finds no type or member restriction from this class.
        init();
    }

    @Override
    public void attach() {
        addView(R.layout.__filter_mylog);
        addLine();

        // These lookups have to follow addView, because the ids come from the __filter_mylog
        // layout inflated there.
        llFiltersMyLogs=mFilterContainer.findViewById(R.id.llFiltersMyLogs);
        edFiltersMyLogsTypes=mFilterContainer.findViewById(R.id.edFiltersMyLogsTypes);
        edFiltersMyLogsMember=mFilterContainer.findViewById(R.id.edFiltersMyLogsMember);
        edtFiltersMyLogsMember=mFilterContainer.findViewById(R.id.edtFiltersMyLogsMember);

        if(ActivityEx.isAppJA(mContext)){
            // With the wrapper gone the user has no way to open the member picker, so the member
            // id keeps whatever the bundle holds, normally the empty default from init.
            edtFiltersMyLogsMember.setVisibility(View.GONE);
        }

        // Both fields act as buttons: a tap goes to onClick, which opens the matching dialog.
        edFiltersMyLogsTypes.setOnClickListener(this);
        edFiltersMyLogsMember.setOnClickListener(this);
        super.attach();
    }

    @Override
    public void init() {
        // An empty id means "no restriction"; the names are only the texts shown in the fields.
        mFilterData.putString("MYLOG_TYPE_ID","");
        mFilterData.putString("MYLOG_TYPE_NAME",Lang.getString(mContext,R.string.label_all_types));
        mFilterData.putString("MYLOG_MEMBER_ID","");
        mFilterData.putString("MYLOG_MEMBER_NAME",Lang.getString(mContext,R.string.label_all_members));
        super.init();
    }

    @Override
    public void dataToView() {
        // Before attach the fields are null, and this guard leaves only the bundle in place. Ids
        // go into the view tags and names into the text, the same pairing viewToData reads back.
        if(edFiltersMyLogsTypes!=null) {
            edFiltersMyLogsTypes.setTag(mFilterData.getString("MYLOG_TYPE_ID", ""));
            edFiltersMyLogsTypes.setText(mFilterData.getString("MYLOG_TYPE_NAME", Lang.getString(mContext, R.string.label_all_types)));
            edFiltersMyLogsMember.setTag(mFilterData.getString("MYLOG_MEMBER_ID", ""));
            edFiltersMyLogsMember.setText(mFilterData.getString("MYLOG_MEMBER_NAME", Lang.getString(mContext, R.string.label_all_members)));
        }
        super.dataToView();
    }

    @Override
    public void viewToData(){
        if(edFiltersMyLogsTypes!=null){
            // getTag().toString() needs a tag already set by dataToView or by a picker callback;
            // the tag, not the shown text, is what getFilter later uses.
            mFilterData.putString("MYLOG_TYPE_ID",(edFiltersMyLogsTypes.getTag()).toString());
            mFilterData.putString("MYLOG_TYPE_NAME",edFiltersMyLogsTypes.getText().toString());
            mFilterData.putString("MYLOG_MEMBER_ID",(edFiltersMyLogsMember.getTag()).toString());
            mFilterData.putString("MYLOG_MEMBER_NAME",edFiltersMyLogsMember.getText().toString());
        }
        super.viewToData();
        // The icon state comes from the no-argument hasFilter of the base class, not from the
        // hasFilter(int) overload below.
        updateIcon(hasFilter());
    }

    @Override
    public void onClick(View v) {
        // Any exception while loading records or building a dialog is printed and dropped, so the
        // filter fields stay as they were.
        try {
            switch (v.getId()){
                case R.id.edFiltersMyLogsTypes:
                    showTypesList();
                    break;
                case R.id.edFiltersMyLogsMember:
                    showMemberList();
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 47 shows the log filter block and 40 hides it; any other value leaves visibility alone. In
     * every case the icon is then refreshed with hasFilter for that same value.
     */
    public void updateView(int filterChangeFrom) {
        switch (filterChangeFrom) {
            case 47:
                llFiltersMyLogs.setVisibility(View.VISIBLE);
                break;
            case 40:
                llFiltersMyLogs.setVisibility(View.GONE);
                break;
        }
        updateIcon(hasFilter(filterChangeFrom));
    }

    private void showTypesList() {
        // An empty parent lists top-level types, and true adds the "all types" row at index 0.
        showTypesList(mContext, "", true, new AfterSelection() {
            @Override
            public void afterSelection(String id,String value,String type) {
                edFiltersMyLogsTypes.setTag(id);
                edFiltersMyLogsTypes.setText(value);
            }
        });
    }

    private void showMemberList() {
        showMemberList(mContext, true, false, new AfterSelection() {
            @Override
            public void afterSelection(String id, String value, String type) {
                // Only the "all members" row has an empty type, which gives an empty tag. Any
                // other row is stored as "TYPE:ID", for example type "PRMN" and id "12" give
                // "PRMN:12", which getFilter splits apart again.
                edFiltersMyLogsMember.setTag((type.equals("")?"":type+":")+id);
                edFiltersMyLogsMember.setText(value);
            }
        });
    }

    public static void showTypesList(Context mContext, final String parent, boolean mAllItem, AfterSelection mAfterSelection){
        // Same dialog, with hidden types left out.
        showTypesList(mContext,parent,mAllItem,false,mAfterSelection);
    }

        public static void showTypesList(final Context mContext,final String parent,boolean mAllItem,boolean showHidden,final AfterSelection mAfterSelection){
        // Types are read through the shared ActivityEx.Db handle, limited to the children of
        // parent.
        final MyLogTypes types=new MyLogTypes(mContext,ActivityEx.Db);
        types.openChildren(parent,showHidden);

        // Index 0 is reserved for "all types" when mAllItem is set, and the types are shifted by
        // offset. The name and value arrays stay parallel so the clicked index picks the right
        // TRN_TYPE.
        int len=types.recordsList.size()+(mAllItem?1:0);
        final String typeNames[]=new String[len];
        final String typeValues[]=new String[len];

        int offset=0;
        if(mAllItem){
            typeNames[0]=Lang.getString(mContext,R.string.label_all_types);
            typeValues[0] ="";
            offset=1;
        }
        // The loop runs only when at least one record was loaded. For example, with mAllItem and 3
        // records, len is 4 and the records fill indexes 1 to 3; with no records, only the "all
        // types" row is shown.
        if(len>offset) {
            for (int x = 0; x < types.recordsList.size(); x++) {
                typeNames[offset+x] = types.recordsList.get(x).TRN_NAME;
                typeValues[offset+x] = types.recordsList.get(x).TRN_TYPE;
            }
        }
        // The title and the manage button switch to sub-type wording when parent is not empty.
        new AlertDialog.Builder(mContext)
                .setTitle(TextUtils.isEmpty(parent)?R.string.msg_select_trn_type:R.string.msg_select_trn_sub_type)
                .setItems(typeNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        if(mAfterSelection!=null){
                            // The type argument is always "" here. Picking the "all types" row
                            // returns id "", which the filter treats as no restriction.
                            mAfterSelection.afterSelection(typeValues[whichButton],typeNames[whichButton],"");
                        }
                        d.dismiss();
                    }
                })
                .setPositiveButton(TextUtils.isEmpty(parent)?R.string.msg_manage_trn_types:R.string.msg_manage_trn_sub_types, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The manage button opens Activity_MyLogTypes, with parent extras only
                        // when sub-types are being listed.
                        if(TextUtils.isEmpty(parent)){
                            mContext.startActivity(new Intent(mContext,Activity_MyLogTypes.class));
                        }else{
                            Intent intent=new Intent(mContext,Activity_MyLogTypes.class);
                            intent.putExtra("TRN_PARENT",parent);
                            intent.putExtra("TRN_PARENT_NAME",Lang.getString(mContext, R.string.msg_manage_trn_sub_types));
                            mContext.startActivity(intent);
                        }
                    }
                })
                .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        d.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same dialog, with members, baby care projects and milestones all listed.
     */
    public static void showMemberList(Context mContext,boolean mAllMembers,boolean showHidden,AfterSelection mAfterSelection){
        showMemberList(mContext,mAllMembers,showHidden,false,mAfterSelection);
    }

    public static void showMemberList(final Context mContext,final boolean mAllMembers,boolean showHidden,boolean membersOnly,final AfterSelection mAfterSelection){
        Members members=new Members(mContext,ActivityEx.Db);
        Motherhood motherhood=new Motherhood(mContext, ActivityEx.Db);
        Milestones milestones=new Milestones(mContext,ActivityEx.Db);
        // All three sources are loaded whether or not membersOnly is set; membersOnly only changes
        // what goes into len and the list.
        members.openAll(false);
        motherhood.openAllMaternity();
        milestones.openAll();

        // len counts every loaded record whatever its IS_ACTIVE state, plus the "all" row, while
        // alItems gets inactive projects and milestones only when showHidden is set. For example,
        // 2 members, 3 projects with 1 inactive, 1 milestone and mAllMembers give len 7 but 6
        // items, and that gap enables the show-hidden button further down.
        int len=members.recordsList.size()+
                (membersOnly?0:
                        (motherhood.projects.recordsList.size()+ milestones.recordsList.size()))+
                (mAllMembers?1:0);

        // The labels are joined with "=-=" and split again for setItems. The label list and
        // alItems must be filled in the same order, because the clicked index is read from
        // alItems.
        String membersString="";
        final ArrayList<ContentValues> alItems=new ArrayList<>();
        if(mAllMembers){
            alItems.add(new ContentValues());
            int x=alItems.size()-1;
            alItems.get(x).put("NAME",Lang.getString(mContext, R.string.label_all_members));
            alItems.get(x).put("ID","");
            alItems.get(x).put("TYPE","");
            membersString +=Lang.getString(mContext, R.string.label_all_members);
        }

        // True when any record was loaded besides the "all" row. The branch then reads
        // members.recordsList.get(0), so it relies on there being at least one member.
        if(len>(mAllMembers?1:0)) {
            alItems.add(new ContentValues());
            int x=alItems.size()-1;
            // The first member is listed before every project and milestone; the other members
            // follow after them.
            alItems.get(x).put("NAME",members.recordsList.get(0).NAME);
            alItems.get(x).put("ID",String.valueOf(members.recordsList.get(0).ID));
            alItems.get(x).put("TYPE","MEMB");
            membersString +=(membersString.equals("")?"":"=-=")+members.recordsList.get(0).NAME;
            // When membersOnly is set the loop bound is 0, which leaves out projects; the
            // milestone loop works the same way.
            for (int y = 0; y < (membersOnly ? 0 : motherhood.projects.recordsList.size()); y++) {
                if(motherhood.projects.recordsList.get(y).IS_ACTIVE) {
                    alItems.add(new ContentValues());
                    x=alItems.size()-1;
                    // The month and year of START_DATE are added to the label so projects with the
                    // same name can be told apart.
                    alItems.get(x).put("NAME",motherhood.projects.recordsList.get(y).PROJECT_NAME+" "+DateUtils.MonthYear(motherhood.projects.recordsList.get(y).START_DATE));
                    alItems.get(x).put("ID",String.valueOf(motherhood.projects.recordsList.get(y).ID));
                    alItems.get(x).put("TYPE","PRMN");
                    membersString +=(membersString.equals("") ? "" : "=-=") +motherhood.projects.recordsList.get(y).PROJECT_NAME+" "+DateUtils.MonthYear(motherhood.projects.recordsList.get(y).START_DATE);

                }
            }
            for (int y = 0; y < (membersOnly ? 0 : milestones.recordsList.size()); y++) {
                if(milestones.recordsList.get(y).IS_ACTIVE) {
                    alItems.add(new ContentValues());
                    x=alItems.size()-1;
                    alItems.get(x).put("NAME",milestones.recordsList.get(y).MILESTONE_NAME+" "+DateUtils.MonthYear(milestones.recordsList.get(y).START_DATE));
                    alItems.get(x).put("ID",String.valueOf(milestones.recordsList.get(y).ID));
                    alItems.get(x).put("TYPE","MLMN");
                    // The dialog label for a milestone is only MILESTONE_NAME, while the NAME
                    // passed back to the callback also carries the month and year.
                    membersString +=(membersString.equals("") ? "" : "=-=") +milestones.recordsList.get(y).MILESTONE_NAME ;
                }
            }
            // Starts at 1 because record 0 was added first, above.
            for (int y = 1; y < members.recordsList.size(); y++) {
                alItems.add(new ContentValues());
                x=alItems.size()-1;
                alItems.get(x).put("NAME",members.recordsList.get(y).NAME);
                alItems.get(x).put("ID",String.valueOf(members.recordsList.get(y).ID));
                alItems.get(x).put("TYPE","MEMB");
                membersString +=(membersString.equals("") ? "" : "=-=") +members.recordsList.get(y).NAME ;
            }

            // Inactive projects and milestones are added after all members, and only when hidden
            // entries were asked for.
            if(showHidden && !membersOnly){
                for (int y = 0; y < motherhood.projects.recordsList.size(); y++) {
                    if(!motherhood.projects.recordsList.get(y).IS_ACTIVE) {
                        alItems.add(new ContentValues());
                        x=alItems.size()-1;
                        alItems.get(x).put("NAME",motherhood.projects.recordsList.get(y).PROJECT_NAME+" "+DateUtils.MonthYear(motherhood.projects.recordsList.get(y).START_DATE));
                        alItems.get(x).put("ID",String.valueOf(motherhood.projects.recordsList.get(y).ID));
                        alItems.get(x).put("TYPE","PRMN");
                        membersString +=(membersString.equals("") ? "" : "=-=") +motherhood.projects.recordsList.get(y).PROJECT_NAME+" "+DateUtils.MonthYear(motherhood.projects.recordsList.get(y).START_DATE);

                    }
                }
                for (int y = 0; y < milestones.recordsList.size(); y++) {
                    if(!milestones.recordsList.get(y).IS_ACTIVE) {
                        alItems.add(new ContentValues());
                        x=alItems.size()-1;
                        alItems.get(x).put("NAME",milestones.recordsList.get(y).MILESTONE_NAME+" "+DateUtils.MonthYear(milestones.recordsList.get(y).START_DATE));
                        alItems.get(x).put("ID",String.valueOf(milestones.recordsList.get(y).ID));
                        alItems.get(x).put("TYPE","MLMN");
                        membersString +=(membersString.equals("") ? "" : "=-=") +milestones.recordsList.get(y).MILESTONE_NAME ;
                    }
                }
            }

        }
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext)
                .setTitle(R.string.msg_select_member)
                .setItems(membersString.split("=-="), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        if(mAfterSelection!=null){
                            // whichButton indexes alItems directly, and this works because each
                            // label was appended at the same moment as its alItems entry.
                            mAfterSelection.afterSelection(alItems.get(whichButton).getAsString("ID"),alItems.get(whichButton).getAsString("NAME"),alItems.get(whichButton).getAsString("TYPE"));
                        }
                        d.dismiss();
                    }
                })
                .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        d.dismiss();
                    }
                });
        // The button appears only when not already showing hidden entries and the count gap shows
        // some inactive project or milestone was left out.
        if(!showHidden && len != alItems.size()){
            builder.setPositiveButton(R.string.action_show_hidden_members, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
                    // The list is reopened with showHidden true through the four-argument
                    // overload, so membersOnly is false in the reopened list.
                    showMemberList(mContext,mAllMembers,true,mAfterSelection);
                }
            });
        }
        builder.show();
    }

    /**
     * With 47, a non-empty type id or member id counts as an active filter on top of the base
     * result. With 40 or any other value, only the base result is returned.
     */
    public boolean hasFilter(int filterChangeFrom) {
        boolean retValue=super.hasFilter();
        switch (filterChangeFrom){
            case 47:
                retValue=(retValue || !mFilterData.getString("MYLOG_TYPE_ID","").isEmpty()) || !mFilterData.getString("MYLOG_MEMBER_ID","").isEmpty();
                break;
            case 40:

                break;
        }
        return retValue;
    }

    @Override
    public String getFilter(int filterChangeFrom) {
        // The clauses start with " AND " so they can follow an existing WHERE condition. When
        // hasFilter is false only the base fragment is returned.
        String retValue="";
        boolean hasFilter=hasFilter(filterChangeFrom);
        if(hasFilter){
            String mTypeId=mFilterData.getString("MYLOG_TYPE_ID", "");
            String mPersonId=mFilterData.getString("MYLOG_MEMBER_ID", "");
            // Single quotes are doubled for the SQL literal, for example O'Neil becomes O''Neil.
            retValue+=(mTypeId.equals("")?"":" AND T.TRN_TYPE='"+mTypeId.replace("'", "''")+"' ");
            if(!mPersonId.equals("")) {
                String tagParts[] = {"MEMB", mPersonId};
                // The member tag is stored as "TYPE:ID", for example "PRMN:12" gives tagParts = {"PRMN",
                // "12"}. A bare id with no colon keeps the default {"MEMB", id}.
                if (mPersonId.contains(":")) tagParts = mPersonId.split(":");
                // A tag such as ":12" has an empty type, and that type falls back to MEMB.
                if (tagParts[0].equals("")) tagParts[0] = "MEMB";
                // Quote-escape the id, it is placed inside SQL string literals
                tagParts[1] = tagParts[1].replace("'", "''");
                // PRMN matches logs on the project itself or on its schedule rows (PRIT), and MLMN
                // matches the milestone or its items (MLIT). MEMB matches logs on the member, on
                // the member's baby care projects and their schedule rows, and on the member's
                // milestones and their items.
                switch (tagParts[0]) {
                    case "PRMN":
                        retValue += " AND (" +
                                " (T.PTYPE='PRMN' AND T.PID='" + tagParts[1] + "') " +
                                " OR (T.PTYPE='PRIT' AND T.PID IN(SELECT ID FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE + " WHERE PID='" + tagParts[1] + "' ) ) " +
                                ")";
                        break;
                    case "MLMN":
                        retValue += " AND (" +
                                " (T.PTYPE='MLMN' AND T.PID='" + tagParts[1] + "') " +
                                " OR (T.PTYPE='MLIT' AND T.PID IN(SELECT ID FROM " + DatabaseMM.TBL_MILESTONE_ITEMS + " WHERE MID='" + tagParts[1] + "' ) ) " +
                                ")";
                        break;
                    case "MEMB":
                    default:
                        // If the member has no projects this is "0", so the IN lists below are
                        // never empty.
                        String projectID = getMemberProjectIDs(tagParts[1]);
                        retValue += " AND (" +
                                " (T.PTYPE='MEMB' AND T.PID='" + tagParts[1] + "') " +
                                " OR (T.PTYPE='PRIT' AND T.PID IN(SELECT ID FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE + " WHERE PID IN (" + projectID + ") ) ) " +
                                " OR (T.PTYPE='PRMN' AND T.PID IN (" + projectID + ") ) " +
                                " OR (T.PTYPE='MLIT' AND T.PID IN(SELECT MI.ID FROM " + DatabaseMM.TBL_MILESTONE_ITEMS + " MI INNER JOIN " + DatabaseMM.TBL_MILESTONES + " M ON M.ID=MI.MID WHERE M.MEMBER_ID='" + tagParts[1] + "' ) ) " +
                                " OR (T.PTYPE='MLMN' AND T.PID IN(SELECT ID FROM " + DatabaseMM.TBL_MILESTONES + " WHERE MEMBER_ID='" + tagParts[1] + "' ) ) " +
                                ")";
                        break;
                }
            }

        }
        // The base fragment is appended whether or not this class added anything.
        retValue +=super.getFilter(filterChangeFrom);
        return retValue;
    }

    @Override
    public String getFilter() {
        // The no-argument form uses the same 47 path that shows the panel in updateView.
        return getFilter(47);
    }

    /**
     * Returns the member's baby care project ids joined by commas, for example "4,9". A
     * non-numeric id or any failure while loading is caught, so the result then falls back to "0".
     */
    public String getMemberProjectIDs(String mMemberString){
        String retValue="";
        try {
            // Comma-separated ids of the member's baby care projects
            Motherhood motherhood = new Motherhood(mContext, ActivityEx.Db);
            if (motherhood.projects.openByPIDandMID(Motherhood.PROJECT_BABYCARE.ID, Integer.parseInt(mMemberString), "M")) {
                for (int x = 0; x < motherhood.projects.recordsList.size(); x++) {
                    retValue += (retValue.equals("") ? "" : ",") + String.valueOf(motherhood.projects.recordsList.get(x).ID);
                }
            }
        }catch (Exception ignored){}
        return retValue.equals("")?"0":retValue;
    }

    /**
     * Gets the chosen id, the display text and a type, which is "" for type rows and "all" rows
     * and MEMB, PRMN or MLMN for entries from the member list.
     */
    public interface AfterSelection {
        void afterSelection(String id,String value,String type);
    }
}
