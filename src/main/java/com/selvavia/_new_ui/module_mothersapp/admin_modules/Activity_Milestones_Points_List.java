/*
 * Lists the milestone points stored for one milestone and item, with an inline editor panel to
 * add, change and delete them. MID and IID come from the launching Intent and scope both the list
 * query and every saved record. showList reloads alItems, the adapter's list, after each save,
 * delete and returned activity result. The ID field carries the point open in the editor, 0 for a
 * new one, from showEditor to the btnSave case.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.admin_modules;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItemTypes;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestonePoints;

public class Activity_Milestones_Points_List extends ActivityEx {

    Button btnAddNew;
    LinearLayout llEntry;
    EditText edItemName;
    EditText edItemType;
    Button btnSave, btnCancel;

    TemplateMilestonePoints milestonePoints;

    ArrayList<TemplateMilestonePoints.Record> alItems;
    RecyclerListAdapter<TemplateMilestonePoints.Record> raItems;
    FastScrollRecyclerView rvItems;

    /**
     * Parent milestone from the Intent; stays 0 if the extra is missing.
     */
    int MID             = 0;
    int IID             = 0;
    /**
     * Point being edited; 0 when the editor was opened for a new entry.
     */
    int ID              = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_admin_milestones_points_list);

        rvItems     = findViewById(R.id.rvItems);

        btnAddNew   = findViewById(R.id.btnAddNew);
        llEntry     = findViewById(R.id.llEntry);
        edItemType  = findViewById(R.id.edItemType);
        edItemName  = findViewById(R.id.edItemName);
        btnCancel   = findViewById(R.id.btnCancel);
        btnSave     = findViewById(R.id.btnSave);

        /* Common */

        llEntry.setVisibility(View.GONE);

        /* Show List */

        milestonePoints   = new TemplateMilestonePoints(context, Db);
        // The adapter keeps this list instance, so showList clears and refills it instead of
        // replacing it.
        alItems         = new ArrayList<>();
        raItems         = new RecyclerListAdapter<>(this, rvItems, R.layout.__lv_trn_types, alItems, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                View mItemView      = holder.mItemView;
                TextView tvPcode    = mItemView.findViewById(R.id.tvPcode);
                TextView tvDesc     = mItemView.findViewById(R.id.tvDescription);
                ImageView imgEdit   = mItemView.findViewById(R.id.imgEdit);
                ImageView imgDelete = mItemView.findViewById(R.id.imgDelete);

                tvPcode.setVisibility(View.GONE);
                imgEdit.setVisibility(View.GONE);

                tvDesc.setText(Html.fromHtml(alItems.get(position).ITEM_NAME));
                // Rewritten on every bind, so a recycled row's delete icon points at the item it
                // now shows.
                imgDelete.setTag(position);
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        confirmDelete(alItems.get(position).ID);
                    }
                });
            }

            @Override
            public void onClick(RecyclerListAdapter adapter, View itemView, int position) {
                showEditor(position);
            }

            @Override
            public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position) {
                return false;
            }
            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                return false;
            }
            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int from, int to) {
                return false;
            }
        });

        // Read before showList because the query filters on both values.
        MID     = getIntent().getIntExtra("MID", 0);
        IID     = getIntent().getIntExtra("IID", 0);

        showList();
    }

    private void showList() {
        alItems.clear();
        milestonePoints.openItems(MID, IID);
        raItems.mergeLists(milestonePoints.recordsList, alItems);
        raItems.notifyDataSetChanged();
    }

    private void confirmDelete(int ID) {
        // The Runnable reloads the list once the delete completes.
        milestonePoints.delete(ID, true, new Runnable() {
            @Override
            public void run() {
                showList();
            }
        });
    }

    private void showEditor(int position) {
        // A row position loads that point into the editor; -1, sent by btnAddNew, clears the
        // fields and sets ID to 0.
        if (position >= 0) {
            ID = alItems.get(position).ID;
            edItemType.setText(TemplateMilestoneItemTypes.getTypeDesc(alItems.get(position).ITEM_TYPE, context, Db));
            // The tag holds the type code that is saved, the text only its description.
            edItemType.setTag(alItems.get(position).ITEM_TYPE);
            edItemName.setText(alItems.get(position).ITEM_NAME);
        } else {
            ID = 0;
            edItemType.setText("");
            edItemType.setTag("");
            edItemName.setText("");
        }

        llEntry.setVisibility(View.VISIBLE);
    }

    public void onEditClick(View view) {
        try {
            switch (view.getId()) {
                // Tapping the background or Cancel hides the editor without saving.
                case R.id.viewCommonFilterBG:
                case R.id.btnCancel:
                    llEntry.setVisibility(View.GONE);
                    break;
                case R.id.btnAddNew:
                    showEditor(-1);
                    break;
                case R.id.edItemType:
                    TemplateMilestoneItemTypes.showTypesList(context, new TemplateMilestoneItemTypes.AfterSelection() {
                        @Override
                        public void afterSelection(TemplateMilestoneItemTypes.Record record) {
                            edItemType.setText(record.DESCRIPTION);
                            edItemType.setTag(record.PCODE);
                        }
                    });
                    break;
                case R.id.btnSave:
                    // A new Record is built from the editor on each save, with an empty
                    // ITEM_DESCRIPTION. A new point saved without choosing a type gets an empty
                    // ITEM_TYPE, because showEditor(-1) set the tag to "".
                    TemplateMilestonePoints.Record record = new TemplateMilestonePoints.Record();

                    record.ID               = ID;
                    record.MID              = MID;
                    record.IID              = IID;
                    record.ITEM_TYPE        = edItemType.getTag().toString();
                    record.ITEM_NAME        = edItemName.getText().toString();
                    record.ITEM_DESCRIPTION = "";

                    milestonePoints.save(record);

                    llEntry.setVisibility(View.GONE);
                    showList();
                    break;
            }
        } catch (Exception e) {
            Log.e("onEditClick", e.toString());
        }
    }

    /* Exit */

    @Override
    public void onBackPressed() {
        // Back first closes an open editor; only a second press leaves the screen.
        if (llEntry.getVisibility() == View.VISIBLE) {
            llEntry.setVisibility(View.GONE);
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        showList();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
