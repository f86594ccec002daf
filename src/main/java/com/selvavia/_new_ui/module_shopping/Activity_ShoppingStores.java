/*
 * Shows the user's saved stores in a fast-scroll list and, when started with the "PICK" extra,
 * works as a picker that sends a shopping list to the tapped store. onCreate binds the views and
 * builds the adapter over alStores, and refreshList reloads that same list from the Stores table
 * and switches between the list and the empty-state text. Every add or delete ends by calling
 * refreshList. New stores come in through the static addStore, which asks for a mobile number,
 * looks the store up on the server and saves it locally, asking again on failure. A successful
 * send records a sent-order row and closes the activity.
 */
package main.java.com.selvavia._new_ui.module_shopping;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.module_shopping.classes.ProgressHelper;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_SentOrders;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_Stores;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.json.JSONObject;

public class Activity_ShoppingStores extends ActivityEx {
    /**
     * Shared as plain text through the system chooser when the refer button is pressed.
     */
    private static final String inviteText = "Dear trader, \n\nNowadays, I send my shopping orders thro' an app to my shops around here. They are able to process my order thro' AMAfON, an order processing Android app for shops. Shopping\n" +
            "with these apps seem to be a lot easier. I suggest that you too can get into this network. It looks like it is free and you can do it all on your android phone.\n" +
            "\n" +
            "The shop sends me an estimate, I can easily clarify anything, make payment, collect it at my convenience and sometimes get it delivered. \n" +
            "\n" +
            "You can download the app from https://order-app.example\n" +
            "\n" +
            "We send our orders through another app, JohnnysApp, the app for every Johnny. JohnnysApp is a personal productivity app for personal digitisation with over a 100 features to help any individual.";
    EditText edMemo;
    /**
     * Local shopping list ID; it stays 0 unless the activity was started in pick mode with an "ID"
     * extra.
     */
    int mShoppingID = 0;
    private TextInputLayout edtMemo;
    private RecyclerListAdapter<Table_Stores> raStores;
    private FastScrollRecyclerView rvStores;
    private Button btnAddNew, btnRefer;
    private TextView tvNoRecords, tvTapToSend;
    /**
     * Loaded only in pick mode and null otherwise, so it is read only inside pick-mode branches.
     */
    private Table_ShoppingList mShoppingList=null;
    /**
     * The adapter is built over this instance, so refreshList clears and refills it in place
     * rather than replacing it, and the adapter always sees the current rows.
     */
    ArrayList<Table_Stores> alStores;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_shopping_stores);

        try {
            edtMemo = findViewById(R.id.edtMemo);
            edMemo = findViewById(R.id.edMemo);
            btnAddNew = findViewById(R.id.btnAddNew);
            btnRefer = findViewById(R.id.btnRefer);
            tvNoRecords = findViewById(R.id.tvNoRecords);
            tvTapToSend = findViewById(R.id.tvTapToSend);
            rvStores = findViewById(R.id.rvStores);
            // Pick mode opens the shopping list named by the "ID" extra, prefills the memo with
            // that list's notes, and shows the memo input and tap-to-send hint, which otherwise
            // stay hidden.
            if (getIntent().getBooleanExtra("PICK", false)) {
                setTitle(R.string.select_a_store);
                mShoppingID=getIntent().getIntExtra("ID",0);
                mShoppingList=new Table_ShoppingList();
                mShoppingList.open(mShoppingID,Db);
                edtMemo.setVisibility(View.VISIBLE);
                edMemo.setText(mShoppingList.getFieldListNotes());
                tvTapToSend.setVisibility(View.VISIBLE);
            }
            alStores = new ArrayList<>();
            raStores = new RecyclerListAdapter<Table_Stores>(this, rvStores, R.layout.__lv_shopping_stores,
                    alStores, null,
                    new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder vh, final int position) {
                            try {
                                TextView tvName;
                                ImageButton btnRemove;

                                tvName = vh.mItemView.findViewById(R.id.tvName);
                                btnRemove = vh.mItemView.findViewById(R.id.btnRemove);

                                // Three lines give room for the bold store name and the number
                                // that the br tag pushes onto the next line.
                                tvName.setLines(3);
                                tvName.setSingleLine(false);
                                tvName.setText(Html.fromHtml("<strong>" + alStores.get(position).getField("store_name") + "</strong><br />" + alStores.get(position).getField("store_number")));
                                btnRemove.setOnClickListener((v) -> {
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.action_confirm)
                                            .setMessage(Lang.getString(context, R.string.label_confirm_delete_x, alStores.get(position).getField("store_name")))
                                            .setNegativeButton(R.string.action_cancel, null)
                                            .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                                                // The delete uses the local row "id", not the server
                                                // "store_id". The list is then reloaded from the
                                                // table, so adapter positions match the database
                                                // again.
                                                Table_Stores.delete(Db, alStores.get(position).getFieldInt("id"));
                                                refreshList();
                                            })
                                            .show();
                                });
                                // In pick mode the remove button is hidden, so the picker can only
                                // send and cannot delete.
                                btnRemove.setVisibility(getIntent().getBooleanExtra("PICK", false) ? View.GONE : View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter s, int fromPosition, int toPosition) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter s, int position) {
                            return false;
                        }

                        @Override
                        public void onClick(RecyclerListAdapter s, View v, int position) {
                            // Outside pick mode a tap on a row does nothing.
                            if (getIntent().getBooleanExtra("PICK", false)) {
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.action_confirm)
                                        .setMessage(Lang.getString(context, R.string.send_order_to_x, alStores.get(position).getField("store_name")))
                                        .setNegativeButton(R.string.action_cancel, null)
                                        .setPositiveButton(R.string.action_send_now, (dialog, which) -> {
                                            // "store_id" holds the server-side id saved by
                                            // addStore, and the order is sent with that id. The
                                            // local "id" is only the table key.
                                            int storeId = alStores.get(position).getFieldInt("store_id");
                                            ProgressHelper helper = ProgressHelper.get(context);
                                            // The memo is read when the user confirms, before the
                                            // asynchronous send starts.
                                            String memo = edMemo.getText().toString().trim();
                                            Store.Writer.sendOrder(context, Db, mShoppingID,
                                                    storeId,
                                                    memo,
                                                    new Store.AsyncListener() {
                                                        @Override
                                                        public void onStart() {
                                                            helper.show("Sending Order...");
                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            helper.hide();
                                                        }

                                                        @Override
                                                        public void onProgressUpdate(Integer... args) {
                                                        }

                                                        @Override
                                                        public void onResult(Boolean success, Http.Response response) {
                                                            try {
                                                                // Both the listener's flag and the response's own
                                                                // success must hold. If either fails, nothing is
                                                                // saved and the activity stays open so another store
                                                                // can be tried.
                                                                if (success && response.success()) {
                                                                    Table_SentOrders sentOrders = new Table_SentOrders();
                                                                    // The sent-order row takes its "id" from the
                                                                    // server's order_id, while its "order_id" column
                                                                    // holds the local shopping list ID.
                                                                    sentOrders.setFieldInt("id", Store.getJInt(response.data(), "order_id"));
                                                                    sentOrders.setFieldInt("order_ref", Store.getJInt(response.data(), "order_ref"));
                                                                    sentOrders.setFieldInt("store_id", storeId);
                                                                    sentOrders.setFieldInt("order_id", mShoppingID);
                                                                    sentOrders.setField("order_date", DateUtils.getDateTimeStr());
                                                                    // The memo captured at send time is stored, so the
                                                                    // record matches what was sent even if the field
                                                                    // was edited while sending.
                                                                    sentOrders.setField("order_notes", memo);
                                                                    sentOrders.setField("order_status", "NEW");
                                                                    sentOrders.save(Db);
                                                                    // The activity closes only after the sent-order row
                                                                    // has been saved.
                                                                    finish();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                        })
                                        .show();
                            }
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter s, View v, int position) {
                            return false;
                        }
                    });

            btnAddNew.setOnClickListener(v -> {
                // refreshList is passed as the completion callback, so a newly saved store shows
                // up right away.
                addStore(context, () -> refreshList());
            });

            btnRefer.setOnClickListener((v) -> {
                ShareCompat.IntentBuilder.from(this)
                        .setText(inviteText)
                        .setType("text/plain")
                        .setChooserTitle("Invite a store...")
                        .startChooser();
            });
            refreshList();

            if (getIntent().getBooleanExtra("PICK", false)) {
                Store.Writer.update_address(context, Db,1,null);
            }
        } catch (Exception e) {
            // Any failure during setup is only logged, which can leave the screen partly set up.
            Log.e("onCreate", e.toString());
        }

    }

    final void refreshList() {
        try {
            alStores.clear();
            ArrayList<Table_Stores> alStoresDB = Table_Stores.getList(Db);
            // A null or empty result leaves alStores empty. Then the no-records text is shown and
            // the list is hidden.
            if (alStoresDB != null && alStoresDB.size() > 0) {
                alStores.addAll(alStoresDB);
            }
            raStores.notifyDataSetChanged();
            // These two lines keep exactly one of the list and the empty text visible.
            rvStores.setVisibility(alStores.size() == 0 ? View.GONE : View.VISIBLE);
            tvNoRecords.setVisibility(alStores.size() > 0 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addStore(Context context, Runnable onComplete) {
        // Opens the number prompt with an empty prefill.
        addStore(context,onComplete,"");
    }
    /**
     * number prefills the prompt, so a retry shows the number that just failed.
     */
    public static void addStore(Context context, Runnable onComplete, String number) {
        try {
            DialogInput.showInt(context, number,"Add a Store - Enter Mobile Number", (numberFinal) -> {
                ProgressHelper progressHelper = ProgressHelper.get(context);
                Store.Writer.get_store(context, numberFinal, new Store.AsyncListener() {
                    @Override
                    public void onStart() {
                        progressHelper.show("Validating Number");
                    }

                    @Override
                    public void onFinish() {
                        progressHelper.hide();
                    }

                    @Override
                    public void onResult(Boolean success, Http.Response response) {
                        try {
                            if (success && response.success()) {
                                // The response data must hold a "store" object with id, fullname,
                                // phone_number and upi_id. A missing key throws and is caught
                                // below, so the store is not saved, no retry prompt appears and
                                // onComplete does not run.
                                JSONObject jsonStore = response.data().getJSONObject("store");
                                Table_Stores store = new Table_Stores();
                                // The local id is set to 0, while "store_id" carries the server's
                                // id for that store.
                                store.setFieldInt("id", 0);
                                store.setFieldInt("store_id", jsonStore.getInt("id"));
                                store.setField("store_name", jsonStore.getString("fullname"));
                                store.setField("store_number", jsonStore.getString("phone_number"));
                                // The payment flag is "T" only when upi_id is non-empty and not
                                // the literal text "null". For example, "" or "null" gives "F".
                                store.setField("store_has_payment", !TextUtils.isEmpty(jsonStore.getString("upi_id")) && !TextUtils.equals("null", jsonStore.getString("upi_id")) ? "T" : "F");
                                store.save(Db);
                                if (onComplete != null) onComplete.run();
                            } else {
                                MsgHelper.ToastIt("Store not found. Please try again");
                                // Each failed lookup reopens the prompt, prefilled with the number
                                // just tried, and passes the same onComplete along.
                                addStore(context, onComplete, numberFinal);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgressUpdate(Integer... args) {

                    }
                });

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
