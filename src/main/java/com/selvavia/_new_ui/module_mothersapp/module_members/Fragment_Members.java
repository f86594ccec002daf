/*
 * Lists family member records and acts on a tap according to a view mode read from the fragment
 * arguments under VIEW_MODE, which defaults to edit. In pick mode a tap returns the record's ID
 * and NAME to the calling activity; in view and edit modes it opens Activity_MemberEdit.
 * onCreateView calls initView before refresh, and this order matters because refreshData uses the
 * list, adapter, Members helper and views that initView creates. refreshData reloads every record
 * and puts the record with ID 0 first. It runs on each refresh, on any activity result and after a
 * confirmed delete.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;

public class Fragment_Members extends FragmentEx {

    /**
     * Argument key whose value is one of the three mode constants below; an absent key means edit
     * mode.
     */
    public static final String _VIEW_MODE = "VIEW_MODE";
    public static final int _VIEW_MODE_PICK = 0;
    public static final int _VIEW_MODE_VIEW = 1;
    public static final int _VIEW_MODE_EDIT = 2;

    private ListView lvItems;
    private CustomAdapter<Members.Record> caItems;
    private ArrayList<Members.Record> alItems;
    private TextView tvNoRecords;

    private Members members;

    /**
     * Only a starting value, since initView overwrites it from the arguments.
     */
    private int VIEW_MODE = _VIEW_MODE_EDIT;

    public static Fragment_Members newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle is replaced by a new one; otherwise the caller's bundle itself receives
     * FRAGMENT_ID and FRAGMENT_TITLE. The host activity passes its intent extras here.
     */
    public static Fragment_Members newInstance(Bundle args) {
        Fragment_Members myFragment = new Fragment_Members();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("FRAGMENT_ID", 550);
        args.putInt("FRAGMENT_TITLE", R.string.label_family_members);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_members, container, false);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle args) {
        super.refresh(args);
        refreshData();
    }

    /**
     * Every result reloads the list, including a cancelled edit, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the editor with no ID extra. The list is reloaded when the editor returns.
        if (item.getItemId() == R.id.action_add) {
            startActivityForResult(new Intent(context, Activity_MemberEdit.class), 1);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {
            tvNoRecords = mRootView.findViewById(R.id.tvNoRecords);
            lvItems = mRootView.findViewById(R.id.lvItems);
            alItems = new ArrayList<>();

            members = new Members(context, Db);
            VIEW_MODE = getArgumentInt(_VIEW_MODE, _VIEW_MODE_EDIT);

            // The adapter is backed by alItems, so refreshData changes that same list in place and
            // then notifies the adapter.
            caItems = new CustomAdapter<>(context, R.layout.mm_fragment_members_list_item, R.id.tvItemID, alItems, new CustomAdapter.AdapterCallbacks() {
                @Override
                public void onItemView(int position, View v) {
                    try {
                        TextView tvItem = v.findViewById(R.id.tvItem);
                        TextView tvItemID = v.findViewById(R.id.tvItemID);
                        ImageView imgEdit = v.findViewById(R.id.imgEdit);
                        ImageView imgDelete = v.findViewById(R.id.imgDelete);

                        String grpname = alItems.get(position).GRP_NAME;
                        // Group name goes on a second, smaller line only when it is non-empty. For
                        // example, NICKNAME "", NAME "Ana" and GRP_NAME "Kids" give
                        // "Ana<br/><small>Kids</small>".
                        grpname = ((grpname != null) && !(grpname.equals(""))) ? "<br/><small>" + grpname + "</small>" : "";
                        tvItem.setText(Html.fromHtml((TextUtils.isEmpty(alItems.get(position).NICKNAME) ? alItems.get(position).NAME : alItems.get(position).NICKNAME) + grpname));
                        tvItemID.setText(String.valueOf(alItems.get(position).ID));

                        // Both icons are hidden first so that only edit mode shows them.
                        imgEdit.setVisibility(View.GONE);
                        imgDelete.setVisibility(View.GONE);

                        switch (VIEW_MODE) {
                            case _VIEW_MODE_PICK:
                                break;
                            case _VIEW_MODE_VIEW:
                                break;
                            case _VIEW_MODE_EDIT:
                                imgEdit.setVisibility(View.VISIBLE);
                                // In edit mode the delete icon appears only for positive IDs, so
                                // confirmDelete is never reached for the ID 0 row.
                                imgDelete.setVisibility(alItems.get(position).ID > 0 ? View.VISIBLE : View.GONE); // Record with ID 0 cannot be deleted
                                break;
                        }

                        // Stores the row position as a string, which onButtonsClickListener parses
                        // back to index alItems. The position stays valid only until the list is
                        // reloaded.
                        imgEdit.setTag(String.valueOf(position));
                        imgDelete.setTag(String.valueOf(position));
                        imgEdit.setOnClickListener(onButtonsClickListener);
                        imgDelete.setOnClickListener(onButtonsClickListener);
                    } catch (Exception e) {
                        Log.e("onItemView", e.toString());
                    }
                }
            });

            lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Pick mode ends the host activity with RESULT_OK and returns ID and NAME.
                    // View and edit modes both open the editor with VIEW set to true, and editing
                    // from the list goes through the edit icon instead.
                    switch (VIEW_MODE) {
                        case _VIEW_MODE_PICK: {
                            Intent data = new Intent();
                            data.putExtra("ID", alItems.get(position).ID);
                            data.putExtra("NAME", alItems.get(position).NAME);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                            break;
                        }
                        case _VIEW_MODE_VIEW:
                        case _VIEW_MODE_EDIT:
                            Intent myIntent = new Intent(context, Activity_MemberEdit.class);
                            myIntent.putExtra("ID", alItems.get(position).ID);
                            myIntent.putExtra("VIEW", true);
                            startActivityForResult(myIntent, 1);
                            break;
                    }
                }
            });

            lvItems.setAdapter(caItems);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDataEmpty() {
        // Sets the searchString argument to empty and then reloads.
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    private void refreshData() {
        try {
            // Clears first so that a failed load leaves an empty list rather than stale rows.
            alItems.clear();
            // When openAll succeeds, recordsList is merged into alItems through the adapter's
            // mergeLists.
            if (members.openAll(true)) {
                caItems.mergeLists(members.recordsList, alItems);
            }
            // open(0) loads a single record into members.record, which is inserted at index 0
            // ahead of the merged list.
            if (members.open(0)) {
                // Record with ID 0 goes first
                alItems.add(0, members.record);
            }
            caItems.notifyDataSetChanged();
            // Exactly one of the empty-state text and the list is visible.
            tvNoRecords.setVisibility(alItems.size() == 0 ? View.VISIBLE : View.GONE);
            lvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes deletes the record through a fresh Members on the same Db and reloads the list only when
     * delete reports success. No just dismisses the dialog.
     */
    private void confirmDelete(final int ID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_confirm);
        builder.setMessage(Lang.getString(context, R.string.label_confirm_delete));
        builder.setIcon(R.drawable.launcher_icon);
        builder.setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Members rec = new Members(context, Db);
                if (rec.delete(ID)) {
                    refreshData();
                }
            }
        });
        builder.setNegativeButton(R.string.action_no_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private final View.OnClickListener onButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position set in onItemView. One listener serves both icons and tells
            // them apart by view ID.
            int pos = Integer.parseInt(v.getTag().toString());
            Intent myIntent;

            switch (v.getId()) {
                case R.id.imgEdit:
                    myIntent = new Intent(context, Activity_MemberEdit.class);
                    myIntent.putExtra("ID", alItems.get(pos).ID);
                    // VIEW false opens the editor in its editable form, unlike a row tap.
                    myIntent.putExtra("VIEW", false);
                    startActivityForResult(myIntent, 1);
                    break;
                case R.id.imgDelete:
                    confirmDelete(alItems.get(pos).ID);
                    break;
            }
        }
    };


}
