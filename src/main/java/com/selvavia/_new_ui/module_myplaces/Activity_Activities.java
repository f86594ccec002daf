/*
 * Shows and edits the to-dos of one place, split by type into two fast-scroll lists. Each list
 * keeps one backing ArrayList that its adapter also holds. onCreate checks the place id, sizes the
 * window and fills both lists. Every add, edit, status change or delete writes a
 * Table_MyPlaceToDos row through Db and then reloads only the list whose type matches. One shared
 * binder draws the rows of both lists. A null entry is drawn as an add-new row, and each real row
 * gets an OnTodosClick that reloads its to-do by id before acting.
 */
package main.java.com.selvavia._new_ui.module_myplaces;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_MyPlaceToDos;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Dialog-sized screen that shows two to-do lists for one place, type "B" in rvTodosB and type "A"
 * in rvTodosA. Result code RES_REFRESH is set after every change to a to-do.
 */
public class Activity_Activities extends ActivityEx {
    /**
     * Backing list for raTodosA. refreshToDosA clears and refills this same instance, so the
     * adapter never has to be rebuilt.
     */
    private ArrayList<Table_MyPlaceToDos> alTodosA;
    private ArrayList<Table_MyPlaceToDos> alTodosB;
    /**
     * Created on the first refreshToDosA call and reused afterwards.
     */
    private RecyclerListAdapter<Table_MyPlaceToDos> raTodosA;
    private RecyclerListAdapter<Table_MyPlaceToDos> raTodosB;
    private FastScrollRecyclerView rvTodosA;
    private FastScrollRecyclerView rvTodosB;
    /**
     * 0 stands for "no place". onCreate finishes at once when the "PID" extra is missing or 0.
     */
    private int placeID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives 0 when the intent has no "PID" extra.
        placeID = getIntent().getIntExtra("PID", 0);
        if (placeID == 0) {
            MsgHelper.ToastIt(R.string.no_result_found);
            Activity_Activities.this.finish();
            return;
        }
        setContentView(R.layout.__activity_myplaces_activities);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window takes 96% of the screen width and 80% of its height. On a 1080x1920 display
        // that gives 1036x1536, since 1036.8 is cut to 1036.
        getWindow().setLayout((int) (dm.widthPixels * 0.96), (int) (dm.heightPixels * 0.8));
        try {
            // Both views must be found before refreshToDos runs, because each adapter is built
            // around its view.
            rvTodosB = findViewById(R.id.rvTodosB);
            rvTodosA = findViewById(R.id.rvTodosA);
            refreshToDos();
        } catch (Exception e) {
            MsgHelper.ToastIt(e.getMessage());
            Activity_Activities.this.finish();
            return;
        }
    }

    /**
     * B is loaded before A. Each method catches its own exceptions, so a failure in B still lets A
     * load.
     */
    private void refreshToDos() {
        refreshToDosB();
        refreshToDosA();
    }

    private void refreshToDosB() {
        try {
            // The first call creates the list and the adapter together. Later calls only refill
            // the list, so the adapter keeps pointing at the same instance.
            if (raTodosB == null) {
                alTodosB = new ArrayList<>();
                raTodosB = new RecyclerListAdapter<>(Activity_Activities.this.context, rvTodosB, R.layout.__lv_myplace_todos, alTodosB, null, mBinder);
            }
            alTodosB.clear();
            ArrayList<Table_MyPlaceToDos> alToDos = Table_MyPlaceToDos.getAll(Db, placeID, "B");
            if (alToDos != null && alToDos.size() > 0)
                alTodosB.addAll(alToDos);
            // A single null entry stands for the add-new row, and only when there are no to-dos.
            // Because of this the list is never empty.
            if (alTodosB.size() == 0)
                alTodosB.add(null);  //Add button
            raTodosB.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as refreshToDosB, but for type "A" rows, alTodosA and raTodosA.
     */
    private void refreshToDosA() {
        try {
            if (raTodosA == null) {
                alTodosA = new ArrayList<>();
                raTodosA = new RecyclerListAdapter<>(Activity_Activities.this.context, rvTodosA, R.layout.__lv_myplace_todos, alTodosA, null, mBinder);
            }
            alTodosA.clear();
            ArrayList<Table_MyPlaceToDos> alToDos = Table_MyPlaceToDos.getAll(Db, placeID, "A");
            if (alToDos != null && alToDos.size() > 0)
                alTodosA.addAll(alToDos);
            if (alTodosA.size() == 0)
                alTodosA.add(null);  //Add button
            raTodosA.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the two close buttons and the two add-new buttons. Any other view id does nothing.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imgBtnClose:
                // Both close ids fall through to the same finish().
                case R.id.btnClose: {
                    Activity_Activities.this.finish();
                }
                break;
                case R.id.btnAddNewB: {
                    addNew("B");
                }
                break;
                case R.id.btnAddNewA: {
                    addNew("A");
                }
                break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    /**
     * stage is the to-do type. "B" uses the activities_before title and any other value uses
     * activities. The dialog starts with an empty string.
     */
    private void addNew(String stage) {
        try {
            DialogInput.showString(context, "", Lang.getString(context, TextUtils.equals(stage, "B")?R.string.activities_before:R.string.activities), new DialogInput.OnInputClick() {
                @Override
                public void onHit(String result) {
                    try {
                        // A new row starts as PENDING and is stamped with the current date-time.
                        // No finished-on value is set.
                        Table_MyPlaceToDos myAddition = new Table_MyPlaceToDos();
                            myAddition.setFieldPlaceId(placeID);
                            myAddition.setFieldTodoType(stage);
                            myAddition.setFieldTodoDesc(result);
                            myAddition.setFieldTodoOn(DateUtils.getDateTimeStr());
                            myAddition.setFieldTodoStatus("PENDING");
                            myAddition.save(Db);
                        // Marks the result as changed before the list reload, so the caller still
                        // sees it even if the reload fails, since the refresh methods catch their
                        // own exceptions.
                        setResult(RES_REFRESH);
                        // Only the list of the matching type is reloaded. Any stage other than "A"
                        // reloads list B.
                        if (TextUtils.equals(stage, "A"))
                            refreshToDosA();
                        else
                            refreshToDosB();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both adapters. It tells the two lists apart only through adapter.mView.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                TextView tvDescription = holder.mItemView.findViewById(R.id.tvToDo);
                ImageButton btnOptions = holder.mItemView.findViewById(R.id.imgState);
                Table_MyPlaceToDos currItem = (Table_MyPlaceToDos) adapter.mItems.get(position);
                // null is the add-new placeholder that the refresh methods insert into an empty
                // list.
                if (currItem == null) {
                    tvDescription.setText(R.string.action_add_new);

                    // The text is read back from the view after the string resource is set, then
                    // wrapped in small tags to shrink it.
                    String htmlText = "<small>" + tvDescription.getText().toString() + "</small>";
                    tvDescription.setText(Html.fromHtml(htmlText));
                    tvDescription.setGravity(Gravity.END);
                    // Rows are reused, so a strike-through left over from a completed to-do must
                    // be cleared here.
                    tvDescription.setPaintFlags(tvDescription.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    btnOptions.setImageResource(R.drawable.__add_white_72dp);
                    // The type comes from the recycler view the adapter is attached to: rvTodosA
                    // gives "A" and any other view gives "B".
                    btnOptions.setOnClickListener(v -> addNew(adapter.mView.getId() == R.id.rvTodosA ? "A" : "B"));
                    // Resolves the theme's selectableItemBackground to a resource id, so the
                    // placeholder row gets the standard touch feedback instead of the panel
                    // background that to-do rows use.
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    holder.mItemView.findViewById(R.id.rlMainView).setBackgroundResource(outValue.resourceId);
                } else {
                    tvDescription.setText(currItem.getFieldTodoDesc());
                    tvDescription.setGravity(Gravity.START);
                    // Status is compared without case, so "complete" also strikes the text
                    // through. Any other status clears the flag, because the view may be reused.
                    if (currItem.getFieldTodoStatus().equalsIgnoreCase("COMPLETE"))
                        tvDescription.setPaintFlags(tvDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        tvDescription.setPaintFlags(tvDescription.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    btnOptions.setImageResource(R.drawable.__more_options_96dp);
                    // A new listener is made on each bind. It captures this position and the row
                    // held there at bind time.
                    btnOptions.setOnClickListener(new OnTodosClick(adapter, position, placeID));
                    holder.mItemView.findViewById(R.id.rlMainView).setBackgroundResource(R.drawable.__panel_primary_dark_small_corner);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {
            try {
                ImageButton btnOptions = view.findViewById(R.id.imgState);
                btnOptions.performClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            // Long click, dismiss and move all return false and do nothing else.
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int position1, int position2) {
            return false;
        }
    };

    /**
     * Copies the to-do's id and type when the row is bound. Every menu action reopens the row from
     * Db by that id, so edits work on the stored values and not on the list copy.
     */
    private class OnTodosClick implements View.OnClickListener {
        final int mPosition;
        final int mPlaceID;
        final Table_MyPlaceToDos myToDo;
        final int mPlaceToDoID;
        final String mType;

        public OnTodosClick(RecyclerListAdapter adapter, int position, int placeID) {
            mPosition = position;
            mPlaceID = placeID;
            // The entry at position must be non-null. This holds because only non-placeholder rows
            // get this listener.
            myToDo = (Table_MyPlaceToDos) adapter.mItems.get(mPosition);
            mPlaceToDoID = myToDo.getID();
            mType = myToDo.getFieldTodoType();
        }

        @Override
        public void onClick(View view) {
            showOptions(view);
        }

        private void showOptions(View view) {
            try {
                final PopupMenu mPopupWindow = new PopupMenu(context, view);
                MenuInflater menuInflater = mPopupWindow.getMenuInflater();
                menuInflater.inflate(R.menu.__myplace_todos, mPopupWindow.getMenu());
                // Status is read fresh from Db rather than from myToDo. This way the menu matches
                // the stored state even if the list has not been reloaded.
                Table_MyPlaceToDos currToDo = new Table_MyPlaceToDos();
                currToDo.open(mPlaceToDoID, Db);
                // Exactly one of the completed and incomplete items stays in the menu, chosen by
                // the current status.
                if (currToDo.getFieldTodoStatus().equalsIgnoreCase("COMPLETE"))
                    mPopupWindow.getMenu().removeItem(R.id.action_completed);
                else
                    mPopupWindow.getMenu().removeItem(R.id.action_incomplete);
                mPopupWindow.setOnMenuItemClickListener(item -> {
                    try {
                        mPopupWindow.dismiss();
                        switch (item.getItemId()) {
                            case R.id.action_delete: {
                                // Delete runs only when the Yes button is pressed. The No button
                                // has no listener, so it just closes the dialog.
                                new AlertDialog.Builder(context).setTitle(R.string.label_confirm)
                                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                                        .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> {
                                            try {
                                                Table_MyPlaceToDos myObj = new Table_MyPlaceToDos();
                                                // The row is reopened by id when Yes is pressed, not
                                                // when the menu was built.
                                                myObj.open(mPlaceToDoID, Db);
                                                myObj.delete(Db);
                                                setResult(RES_REFRESH);
                                                if (TextUtils.equals(mType, "A"))
                                                    refreshToDosA();
                                                else
                                                    refreshToDosB();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }).setNegativeButton(R.string.action_no_no, null).show();
                            }
                            break;
                            case R.id.action_modify: {
                                Table_MyPlaceToDos myObj = new Table_MyPlaceToDos();
                                myObj.open(mPlaceToDoID, Db);
                                DialogInput.showString(context, myObj.getFieldTodoDesc(), "toDOs" + (TextUtils.equals(mType, "B")?" - Before":""), new DialogInput.OnInputClick() {
                                    @Override
                                    public void onHit(String result) {
                                        try {
                                            // Only the description changes. Type, status and dates
                                            // keep their stored values.
                                            myObj.setFieldTodoDesc(result);
                                            myObj.save(Db);
                                            setResult(RES_REFRESH);
                                            if (TextUtils.equals(mType, "A"))
                                                refreshToDosA();
                                            else
                                                refreshToDosB();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                            case R.id.action_completed: {
                                Table_MyPlaceToDos myObj = new Table_MyPlaceToDos();
                                myObj.open(mPlaceToDoID, Db);
                                // Marking a to-do complete stamps the finish time. Marking it
                                // incomplete clears the finish time to "" and sets the status back
                                // to PENDING.
                                myObj.setFieldFinishedOn(DateUtils.getDateTimeStr());
                                myObj.setFieldTodoStatus("COMPLETE");
                                myObj.save(Db);
                                setResult(RES_REFRESH);
                                if (TextUtils.equals(mType, "A"))
                                    refreshToDosA();
                                else
                                    refreshToDosB();
                            }
                            break;
                            case R.id.action_incomplete: {
                                Table_MyPlaceToDos myObj = new Table_MyPlaceToDos();
                                myObj.open(mPlaceToDoID, Db);
                                myObj.setFieldFinishedOn("");
                                myObj.setFieldTodoStatus("PENDING");
                                myObj.save(Db);
                                setResult(RES_REFRESH);
                                if (TextUtils.equals(mType, "A"))
                                    refreshToDosA();
                                else
                                    refreshToDosB();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("mPopupWindow", e.toString());
                    }
                    // Returns false for every menu item, including ids with no case.
                    return false;
                });
                mPopupWindow.show();
            } catch (Exception e) {
                Log.e("showOptions", e.toString());
            }
        }
    }
}
