/*
 * Shows one sent shopping order and its message thread with the store, and lets the user send a
 * message, dial the store, send payment details or pay through a UPI app. onCreate reads the order
 * and store rows from the local database using the "ID" extra, builds the recycler adapter over
 * alMessages, wires the buttons, then calls refreshList and readMessages. refreshList reloads the
 * header fields and the message list from the local tables and reports unread incoming messages
 * through Store.Writer.msg_read. The reply to that call runs readMessages, which replaces the
 * local message table with the fetched list and calls refreshList again. The static mInstance
 * points at the live activity between onCreate and onDestroy, and sendAMessage is static so other
 * code can open the same send dialog with its own follow-up callback.
 */
package main.java.com.selvavia._new_ui.module_shopping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_shopping.classes.ChatHelper;
import main.java.com.selvavia._new_ui.module_shopping.classes.ProgressHelper;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_OrderMessages;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_SentOrders;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_Stores;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for a single order. Both the instance methods and the static sendAMessage read and write
 * order data through Db, and network work goes through Store.Writer with Store.AsyncListener
 * callbacks.
 */
public class Activity_ShoppingMessages extends ActivityEx
{
    /**
     * Set at the start of onCreate and cleared in onDestroy, so it is null whenever no instance of
     * this screen is alive.
     */
    public static Activity_ShoppingMessages mInstance = null;
    /**
     * ID is the order id taken from the "ID" intent extra, defaulting to 0. STORE_ID is read from
     * that order's "store_id" column. Both serve as lookup keys in refreshList and in the
     * Store.Writer calls.
     */
    public int ID, STORE_ID;
    TextView      tvName, tvNumber, tvStatus, tvDate, tvOrderID, tvNotes;
    Button        btnCall, btnMessage, btnPayNow, btnUpdatePayment;
    TextView      tvNoRecords;
    FastScrollRecyclerView rvMessages;
    /**
     * Backing list of the adapter. refreshList clears and refills this same object instead of
     * replacing it, so the adapter built in onCreate keeps seeing current data.
     */
    ArrayList<Table_OrderMessages> alMessages;
    RecyclerListAdapter<Table_OrderMessages> raMessages;
    /**
     * Cached order and store rows. refreshList reloads both on every call, so values read
     * elsewhere reflect the most recent refresh.
     */
    Table_SentOrders mOrders;
    Table_Stores mStore;
    /**
     * Shown or hidden in refreshList depending on whether the order is still open, and stopped in
     * onDestroy.
     */
    ChatHelper mChatHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_shopping_messages);
        // Assigned before the try block, so the instance is registered even if loading the order
        // fails below.
        mInstance = this;

        // Any exception during setup is only logged, and every later step is skipped. For example,
        // if the order row cannot be loaded, the buttons stay unwired and the list is never
        // filled.
        try
        {
            //STARTING INTENT DATA
            ID = getIntent().getIntExtra("ID", 0);
            // STORE_ID depends on this row, so the store lookup on the next lines only works once
            // the order lookup has succeeded.
            mOrders = Table_SentOrders.get(Db, ID);
            STORE_ID = mOrders.getFieldInt("store_id");
            mStore = Table_Stores.get(Db, STORE_ID);

            //CREATING VARIABLES
            mChatHelper = new ChatHelper(this);

            tvName = findViewById(R.id.tvName);
            tvNumber = findViewById(R.id.tvNumber);
            tvStatus = findViewById(R.id.tvStatus);
            tvDate = findViewById(R.id.tvDate);
            tvOrderID = findViewById(R.id.tvOrderID);
            tvNotes = findViewById(R.id.tvNotes);
            btnCall = findViewById(R.id.btnCall);
            btnMessage = findViewById(R.id.btnMessage);
            btnPayNow = findViewById(R.id.btnPayNow);
            btnUpdatePayment = findViewById(R.id.btnUpdatePayment);
            tvNoRecords = findViewById(R.id.tvNoRecords);
            rvMessages = findViewById(R.id.rvMessages);

            //SETTING UP OBJECTIVES
            alMessages = new ArrayList<>();
            // The adapter renders alMessages with the text row layout. The binder fills each row,
            // and the view holder listener splits rows into text and audio types by message text.
            raMessages = new RecyclerListAdapter<>
                    (
                            context,
                            rvMessages,
                            R.layout.ja_lv_messaging_messages,
                            alMessages,
                            null,
                            new RecyclerListAdapter.Binder()
                            {
                                @Override
                                public void onBindView(RecyclerListAdapter aAdapter, RecyclerListAdapter.ItemViewHolder aHolder, int aPosition)
                                {
                                    // Errors while binding one row are caught at the bottom, so a
                                    // single bad row leaves that row partly filled instead of
                                    // stopping the list.
                                    try
                                    {
                                        // These ids are looked up in both row layouts. The
                                        // audio-only views imgPlay and sbAudio are fetched only in
                                        // the voice case further down.
                                        TextView tvDateTitle = aHolder.mItemView.findViewById(R.id.tvDateTitle);
                                        LinearLayout llMsgContainer = aHolder.mItemView.findViewById(R.id.llMsgContainer);
                                        LinearLayout llMsg = aHolder.mItemView.findViewById(R.id.llMsg);
                                        TextView tvMessageFrom = aHolder.mItemView.findViewById(R.id.tvMessageFrom);
                                        TextView tvMessage = aHolder.mItemView.findViewById(R.id.tvMessage);
                                        TextView tvTime1 = aHolder.mItemView.findViewById(R.id.tvTime1);
                                        TextView tvTime2 = aHolder.mItemView.findViewById(R.id.tvTime2);
                                        TextView tvChatWarning = aHolder.mItemView.findViewById(R.id.tvChatWarning);

                                        // Rows are recycled, so state left from an earlier binding
                                        // is reset here.
                                        tvChatWarning.setVisibility(View.GONE);

                                        //SETTING DATA
                                        tvMessage.setText(alMessages.get(aPosition).getField("msg_text"));
                                        String sent_on = alMessages.get(aPosition).getField("sent_on");
                                        // A null or blank sent_on yields no Date. That row then
                                        // shows an empty time and never gets a date header.
                                        Date message_time = (sent_on == null || sent_on.equals("")) ? null : DateUtils.getDateTime(sent_on);
                                        tvTime1.setText((message_time == null) ? "" : DateUtils.getLocalTime(message_time));
                                        // Both time views carry the same text. Only one stays
                                        // visible, chosen below by who sent the message.
                                        tvTime2.setText(tvTime1.getText());
                                        tvMessageFrom.setVisibility(View.GONE);

                                        //DATE SEPARATOR
                                        if (aPosition > 0)
                                        {
                                            // A header appears only when this row's day differs
                                            // from the previous row's day. For example, a previous
                                            // message at 23:50 and this one at 00:05 the next day
                                            // makes the header visible with the new date. If
                                            // either time is missing, the header is hidden.
                                            String prev_sent_on = alMessages.get(aPosition - 1).getField("sent_on");
                                            Date prev_message_time = (prev_sent_on == null || prev_sent_on.equals("")) ? null : DateUtils.getDateTime(prev_sent_on);

                                            if (prev_message_time == null || message_time == null)
                                            {
                                                tvDateTitle.setVisibility(View.GONE);
                                            }
                                            else
                                            {
                                                if (DateUtils.sameDay(message_time, prev_message_time))
                                                    tvDateTitle.setVisibility(View.GONE);
                                                else
                                                {
                                                    tvDateTitle.setVisibility(View.VISIBLE);
                                                    tvDateTitle.setText(DateUtils.getLocalDate(message_time));
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // The first row shows a header whenever it has a time,
                                            // because there is no earlier message to compare with.
                                            if (message_time == null)
                                            {
                                                tvDateTitle.setVisibility(View.GONE);
                                            }
                                            else
                                            {
                                                tvDateTitle.setVisibility(View.VISIBLE);
                                                tvDateTitle.setText(DateUtils.getLocalDate(message_time));
                                            }
                                        }

                                        // Inset on the side opposite the bubble: 50 for text rows
                                        // and 150 for voice rows, so voice bubbles are drawn
                                        // narrower.
                                        int left_pad = 50;
                                        // The marker text identifies a voice message. It has to
                                        // match the case in getItemViewType so that these rows
                                        // were inflated from the audio layout that holds imgPlay
                                        // and sbAudio.
                                        switch (alMessages.get(aPosition).getField("msg_text"))
                                        {
                                            case  "***voice***attachment***message***" :
                                            {
                                                tvMessage.setVisibility(View.GONE);
                                                ImageButton imgPlay = aHolder.mItemView.findViewById(R.id.imgPlay);
                                                SeekBar sbAudio = aHolder.mItemView.findViewById(R.id.sbAudio);
                                                // A new listener is created on every bind and given
                                                // the current position, the list and the adapter, so
                                                // a recycled button always acts on the row it
                                                // currently shows.
                                                ChatHelper.OnMediaClick mediaClick = new ChatHelper.OnMediaClick(Activity_ShoppingMessages.this, imgPlay, sbAudio, aPosition, alMessages, raMessages);
                                                imgPlay.setOnClickListener(mediaClick);

                                                // The local file path is derived from the message
                                                // id. Its presence decides between the download icon
                                                // and the play controls.
                                                String audioFileName = ChatHelper.getAudioFileName(context, alMessages.get(aPosition).getFieldInt("id"), false);
                                                File audio_file_download = new File(audioFileName);
                                                // Icon choice: download if the file is absent, pause
                                                // if the row's "playing" field is "T", otherwise
                                                // play.
                                                if (audio_file_download.exists() && audio_file_download.isFile())
                                                {
                                                    // The "playing" key is only tested when the row's
                                                    // data map holds it, so rows that were never played
                                                    // fall through to the play icon.
                                                    if (alMessages.get(aPosition).getData().containsKey("playing") &&
                                                            alMessages.get(aPosition).getField("playing").equalsIgnoreCase("T"))
                                                        imgPlay.setImageResource(R.drawable.img_pause);
                                                    else
                                                        imgPlay.setImageResource(R.drawable.img_play);
                                                }
                                                else
                                                {
                                                    imgPlay.setImageResource(R.drawable.btn_icon_download);
                                                }

                                                left_pad = 150;
                                                break;
                                            }
                                            default :
                                            {
                                                tvMessage.setVisibility(View.VISIBLE);
                                                break;
                                            }
                                        }

                                        // Rows with sent_by "U" are drawn as outgoing:
                                        // right-aligned, with a receipt icon. Every other value is
                                        // drawn as incoming.
                                        boolean sent_by_me = alMessages.get(aPosition).getField("sent_by").equals("U");
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llMsg.getLayoutParams();

                                        if (sent_by_me)
                                        {
                                            // Any status other than "S", "D" or "R" keeps the
                                            // unsent icon.
                                            int receiptIcon = R.drawable.receipt_unsent;
                                            //SETTING MESSAGE STATUS
                                            switch (alMessages.get(aPosition).getField("msg_status"))
                                            {
                                                case "S" : receiptIcon = R.drawable.receipt_sent; break;
                                                case "D" : receiptIcon = R.drawable.receipt_received; break;
                                                case "R" : receiptIcon = R.drawable.receipt_read; break;
                                            }

                                            // The receipt icon sits at the end of the visible
                                            // outgoing time view.
                                            tvTime2.setCompoundDrawablesWithIntrinsicBounds(0, 0, receiptIcon, 0);
                                            tvTime1.setVisibility(View.GONE); //received-time
                                            tvTime2.setVisibility(View.VISIBLE); //sent-time and status
                                            llMsg.setBackgroundResource(R.drawable.message_bubble_sent);
                                            params.gravity = Gravity.RIGHT;
                                            // Padding on the left pushes an outgoing bubble toward
                                            // the right edge.
                                            llMsgContainer.setPadding(left_pad, 0, 0, 0);
                                        }
                                        else
                                        {
                                            // An incoming message with status "D" gets the
                                            // receipt_new icon. Otherwise the icon is cleared,
                                            // which recycled rows need.
                                            if (alMessages.get(aPosition).getField("msg_status").equals("D"))
                                                tvTime1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.receipt_new, 0, 0, 0);
                                            else
                                                tvTime1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                            tvTime1.setVisibility(View.VISIBLE);
                                            tvTime2.setVisibility(View.GONE);
                                            llMsg.setBackgroundResource(R.drawable.message_bubble_received);
                                            params.gravity = Gravity.LEFT;
                                            // Padding on the right keeps an incoming bubble on the
                                            // left.
                                            llMsgContainer.setPadding(0, 0, left_pad, 0);
                                        }
                                        // The changed gravity only takes effect once the params
                                        // are set back on the view.
                                        llMsg.setLayoutParams(params);

                                        //|REF|
                                        CardView cardMessageRef = aHolder.mItemView.findViewById(R.id.cvMessageRef);
                                        TextView tvMessageRef = aHolder.mItemView.findViewById(R.id.tvMessageRef);
                                        // The quoted-message card appears only when msg_ref is
                                        // positive and msg_ref_text is not empty. Otherwise it is
                                        // hidden, which recycled rows also need.
                                        final int msg_ref = alMessages.get(aPosition).getFieldInt("msg_ref");
                                        final String msg_ref_src = alMessages.get(aPosition).getField("msg_ref_src");
                                        final String msg_ref_text = alMessages.get(aPosition).getField("msg_ref_text");
                                        if (msg_ref > 0 && !TextUtils.isEmpty(msg_ref_text))
                                        {
                                            cardMessageRef.setVisibility(View.VISIBLE);
                                            tvMessageRef.setText(msg_ref_text);
                                            // Tapping the card searches alMessages linearly for
                                            // the row whose id equals msg_ref and scrolls to the
                                            // first match. If none is loaded, nothing happens.
                                            cardMessageRef.setOnClickListener(view ->
                                            {
                                                try
                                                {
                                                    // Only a msg_ref_src of "M" passes this test. Any
                                                    // other source leaves the tap without effect.
                                                    if (!TextUtils.equals(msg_ref_src, "I") && TextUtils.equals(msg_ref_src, "M"))
                                                    {
                                                       int goToPosition = -1;

                                                        int length = alMessages.size();
                                                        for (int i = 0; i < length; i++)
                                                        {
                                                            if (alMessages.get(i).getFieldInt("id") == msg_ref)
                                                            {
                                                                goToPosition = i;
                                                                break;
                                                            }
                                                        }

                                                        if (goToPosition >= 0)
                                                            rvMessages.scrollToPosition(goToPosition);
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            });
                                        }
                                        else
                                        {
                                            cardMessageRef.setVisibility(View.GONE);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                // Taps, long taps, drag moves and swipe dismissals on rows are all
                                // ignored. Each callback either does nothing or returns false.
                                @Override
                                public void onClick(RecyclerListAdapter ra, View v, int position)
                                {
                                }

                                @Override
                                public boolean onLongClick(RecyclerListAdapter ra, View v, int position)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onItemMove(RecyclerListAdapter rla, int fromPos, int toPos)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onItemDismiss(RecyclerListAdapter rla, int pos)
                                {
                                    return false;
                                }
                            },

                            new RecyclerListAdapter.ViewHolderListener()
                            {
                                @Override
                                public int getItemViewType(int i)
                                {
                                    // Chooses the row type with the same marker test as
                                    // onBindView, so the binder and the inflated layout always
                                    // agree.
                                    switch (alMessages.get(i).getField("msg_text"))
                                    {
                                        case  "***voice***attachment***message***" : return ChatHelper.VIEW_TYPE_AUDIO;
                                        default : return ChatHelper.VIEW_TYPE_TEXT;
                                    }
                                }

                                @Override
                                public RecyclerListAdapter.ItemViewHolder onCreateItemHolder(RecyclerListAdapter rla, View view, int i)
                                {
                                    return null;
                                }

                                @Override
                                public View onCreateViewHolder(ViewGroup viewGroup, int i)
                                {
                                    // Only VIEW_TYPE_AUDIO gets its own layout here, and every
                                    // other type returns null. Because the inflate call has no
                                    // parent, the layout_* attributes on that layout's root are
                                    // ignored.
                                    switch (i)
                                    {
                                        case ChatHelper.VIEW_TYPE_AUDIO : return LayoutInflater.from(context).inflate(R.layout.ja_lv_messaging_messages_audio, null);
                                        default : return null;
                                    }
                                }
                            }
                    );
            // Takes off the adapter's divider so no separator lines appear between chat bubbles.
            rvMessages.removeItemDecoration(raMessages.mDividerItemDecoration);

            // Opens the message dialog for this order. After a successful send, refreshList
            // redraws the list from the local table.
            btnMessage.setOnClickListener(view -> sendAMessage(context, ID, Activity_ShoppingMessages.this::refreshList));

            btnCall.setOnClickListener(view ->
            {
                try
                {
                    // ACTION_DIAL opens the dialer with the store number filled in. The user still
                    // has to start the call.
                    Uri uri = Uri.parse("tel:" + mStore.getField("store_number"));
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });

            btnPayNow.setOnClickListener(view ->
            {
                try
                {
                    // A progress indicator covers the fetch and is hidden in onFinish.
                    final ProgressHelper helper = ProgressHelper.get(context);
                    // Asks for the payment details of this store and order. The "details" object
                    // from the reply is passed to makeAPayment.
                    Store.Writer.get_amount_upi(context, STORE_ID, ID, new Store.AsyncListener()
                    {
                        @Override
                        public void onStart()
                        {
                            helper.show("Get Payment Details...!");
                        }

                        @Override
                        public void onProgressUpdate(Integer... values)
                        {
                        }

                        @Override
                        public void onFinish()
                        {
                            helper.hide();
                        }

                        @Override
                        public void onResult(Boolean result, Http.Response res)
                        {
                            try
                            {
                                // A reply without a "details" object throws here. The error is
                                // logged and no payment screen opens.
                                JSONObject oDetails = res.data().getJSONObject("details");
                                makeAPayment(oDetails);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });

            // Same dialog in payment mode, which changes its title to "Payment Details" and the
            // progress text to the payment wording.
            btnUpdatePayment.setOnClickListener(view -> sendAMessage(context, ID, Activity_ShoppingMessages.this::refreshList, "", true));

            // Shows the locally stored order and messages first. readMessages then fetches fresh
            // messages and redraws when they arrive.
            refreshList();
            readMessages();

            //checking upi-payment option possible or not?
            Intent upiIntent = getUPIIntent("test@upi", "0");
            if (upiIntent != null)
            {
                Store.Writer.get_store(context, STORE_ID, new Store.AsyncListener()
                {
                    @Override
                    public void onResult(Boolean result, Http.Response res)
                    {
                        try
                        {
                            JSONObject oStore = res.data().getJSONObject("store");
                            String csUpiId = oStore.getString("upi_id");
                            // Pay Now is shown only when the store has a UPI id. An empty value
                            // and the literal text "null" both count as having none.
                            btnPayNow.setVisibility(TextUtils.isEmpty(csUpiId) || TextUtils.equals("null", csUpiId) ? View.GONE : View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish()
                    {
                    }

                    @Override
                    public void onProgressUpdate(Integer... values)
                    {

                    }

                    @Override
                    public void onStart()
                    {
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Only logged, so a failed setup leaves a partly built screen open instead of closing
            // it.
            Log.e("onCreate", e.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Wrapped in its own try because mChatHelper is still null if onCreate failed before
            // creating it, and super.onDestroy must still run.
            mChatHelper.stop();
        }
        catch (Exception ignored)
        {
        }

        // Cleared so that callers checking the static reference do not reach a destroyed activity.
        mInstance = null;
        super.onDestroy();
    }

    /**
     * Redraws the order header and message list from the local tables, toggles the chat helper and
     * Update Payment by order status, and reports unread incoming messages through
     * Store.Writer.msg_read.
     */
    public void refreshList()
    {
        try
        {
            // The rows are re-read so that changes saved by readMessages or sendAMessage appear in
            // the header.
            mOrders = Table_SentOrders.get(Db, ID);
            mStore = Table_Stores.get(Db, STORE_ID);

            tvName.setText(mStore.getField("store_name"));
            tvNumber.setText(mStore.getField("store_number"));
            tvStatus.setText(mOrders.getField("order_status"));

            // order_date is passed through DateUtils.localToDateTime before it is shown.
            tvDate.setText(DateUtils.localToDateTime(mOrders.getField("order_date")));

            tvOrderID.setText("#" + mOrders.getField("order_ref"));
            tvNotes.setText(mOrders.getField("order_notes"));
            // The notes line is hidden when the order has no notes.
            tvNotes.setVisibility(tvNotes.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            // Update Payment is hidden only when the status is exactly "FINISH". That same
            // visibility then decides whether the chat helper is shown.
            btnUpdatePayment.setVisibility(TextUtils.equals("FINISH", mOrders.getField("order_status")) ? View.GONE : View.VISIBLE);

            //Binding chat button
            if (btnUpdatePayment.getVisibility() == View.VISIBLE)
                mChatHelper.show();
            else
                mChatHelper.hide();


            //Loading messages
            alMessages.clear();
            // Only messages of this order are loaded. A null or empty result leaves the list empty
            // and shows the no-records text.
            ArrayList<Table_OrderMessages> list = Table_OrderMessages.getList(Db, ID);
            if (list != null && list.size() > 0)
                alMessages.addAll(list);

            // The adapter is notified after the in-place refill, and the view then jumps to the
            // newest message at the end.
            raMessages.notifyDataSetChanged();
            rvMessages.scrollToPosition(alMessages.size() - 1);

            // The list and the empty-state text are toggled so that exactly one of them is
            // visible.
            rvMessages.setVisibility((alMessages.size() == 0) ? View.GONE : View.VISIBLE);
            tvNoRecords.setVisibility((alMessages.size() > 0) ? View.GONE : View.VISIBLE);

            //Marking as read!
            String ids = "";
            // Collects a comma-separated list of ids for incoming messages not yet marked read.
            // For example, incoming id 12 with status "D", incoming id 15 with status "R" and own
            // message 16 give "12".
            for (Table_OrderMessages msg : alMessages)
            {
                if (TextUtils.equals("U", msg.getField("sent_by")) || (TextUtils.equals("R", msg.getField("msg_status"))))
                    continue;

                // A comma is added only after the first id, so the result never starts with a
                // separator.
                ids += ((TextUtils.isEmpty(ids)) ? "" : ",") + msg.getField("id");
            }

            // The result, whether it succeeded or not, triggers readMessages, which fetches the
            // list again and calls refreshList once more. Nothing is sent when ids is empty.
            Store.Writer.msg_read(context, ids, new Store.AsyncListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onProgressUpdate(Integer... values)
                {

                }

                @Override
                public void onFinish()
                {

                }

                @Override
                public void onResult(Boolean result, Http.Response res)
                {
                    //Read again!
                    readMessages();
                }
            });

            //update last address
            Store.Writer.update_address(context, Db, 1, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the message list through Store.Writer.get_messages, which is not limited to this
     * order's ID. The local message table is rebuilt from it, and refreshList then shows only this
     * order's rows.
     */
    private void readMessages()
    {
        try
        {
            Store.Writer.get_messages(context, new Store.AsyncListener()
            {
                @Override
                public void onStart()
                {

                }

                @Override
                public void onProgressUpdate(Integer... values)
                {

                }

                @Override
                public void onFinish()
                {

                }

                @Override
                public void onResult(Boolean result, Http.Response res)
                {
                    // A failed request leaves the local table untouched and triggers no redraw.
                    if (!result) return;

                    try
                    {
                        // The table is emptied before the reply is checked, so a successful reply
                        // without "order_msgs" leaves no local messages and the next redraw shows
                        // the empty state.
                        Table_OrderMessages.deleteAll(Db);
                        if(res.data() != null && res.data().has("order_msgs"))
                        {
                            JSONArray jLastMsg = res.data().getJSONArray("order_msgs");

                            Table_OrderMessages.deleteAll(Db);
                            for (int i = 0; i < jLastMsg.length(); i++)
                            {
                                // Each message is copied field by field into a new row through
                                // Store.getJInt and Store.getJString before it is saved.
                                JSONObject oMsg = jLastMsg.getJSONObject(i);
                                Table_OrderMessages tb = new Table_OrderMessages();
                                tb.setFieldInt("id", Store.getJInt(oMsg, "id"));
                                tb.setFieldInt("order_id", Store.getJInt(oMsg, "order_id"));
                                tb.setField("sent_by", Store.getJString(oMsg, "sent_by"));
                                tb.setField("sent_on", Store.getJString(oMsg, "sent_on"));
                                tb.setField("msg_text", Store.getJString(oMsg, "msg_text"));
                                tb.setField("msg_status", Store.getJString(oMsg, "msg_status"));
                                tb.setFieldInt("msg_ref", Store.getJInt(oMsg, "msg_ref"));
                                tb.setField("msg_ref_src", Store.getJString(oMsg, "msg_ref_src"));
                                tb.setField("msg_ref_text", Store.getJString(oMsg, "msg_ref_text"));

                                tb.save(Db);
                            }
                        }

                        // Redraws from the rebuilt table, which in turn reports any still-unread
                        // incoming messages again.
                        refreshList();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the send dialog in message mode with an empty text box.
     */
    public static void sendAMessage(final Context context, final int ID, final Runnable runnable)
    {
        sendAMessage(context, ID, runnable, "", false);
    }
    /**
     * Opens a multi-line input dialog prefilled with had_msg_old, sends the entered text for order
     * ID, saves the returned message locally, then runs runnable. On failure it reopens itself
     * with the typed text, so the user can retry without retyping.
     */
    public static void sendAMessage(final Context context, final int ID, final Runnable runnable, final String had_msg_old, final boolean is_payment_dlg)
    {
        try
        {
            // The lambda receives the text the user entered. The dialog title depends on
            // is_payment_dlg.
            DialogInput.showStringMulti(context, had_msg_old, (is_payment_dlg) ? "Payment Details" : "Send a Message", text ->
            {
                final ProgressHelper helper = ProgressHelper.get(context);
                // The fourth argument is passed as null. The reply carries the saved message under
                // "msg_data".
                Store.Writer.message(context, ID, text, null, new Store.AsyncListener()
                {
                    @Override
                    public void onStart()
                    {
                        // The progress text resource follows the same mode flag as the dialog
                        // title.
                        helper.show((is_payment_dlg) ? R.string.sending_payment_info : R.string.sending_message);
                    }

                    @Override
                    public void onProgressUpdate(Integer... values)
                    {
                    }

                    @Override
                    public void onFinish() { helper.hide(); }

                    @Override
                    public void onResult(Boolean result, Http.Response res)
                    {
                        try
                        {
                            // A false result or an unsuccessful response shows a toast and reopens
                            // the dialog with the same text, and the callback is not run.
                            if (!result || !res.success())
                            {
                                // The response's error text is appended only when a response
                                // object exists.
                                MsgHelper.ToastIt("Unable to send. Please try again...! " + ((res == null) ? "" : res.error()));
                                sendAMessage(context, ID, runnable, text, is_payment_dlg);
                                return;
                            }

                            // The confirmed message is stored in the local table right away, so
                            // the runnable's redraw can show it before the next fetch.
                            JSONObject msg_data = res.data().getJSONObject("msg_data");

                            if (msg_data != null)
                            {
                                Table_OrderMessages tb = new Table_OrderMessages();
                                // lid is set to 0 and msg_status to "S", so the new row is drawn
                                // with the sent receipt icon whatever status the reply holds.
                                tb.setFieldInt("lid", 0);
                                tb.setFieldInt("id", Store.getJInt(msg_data, "id"));
                                tb.setFieldInt("order_id", Store.getJInt(msg_data, "order_id"));
                                tb.setField("sent_by", Store.getJString(msg_data, "sent_by"));
                                tb.setField("sent_on", Store.getJString(msg_data, "sent_on"));
                                tb.setField("msg_text", Store.getJString(msg_data, "msg_text"));
                                tb.setField("msg_status", "S");
                                tb.save(Db);
                            }

                            // For this screen the runnable is refreshList, which redraws from the
                            // table that now holds the new row.
                            if (runnable != null)
                                runnable.run();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    final void makeAPayment(JSONObject oDetails)
    {
        try
        {
            String csUpiId = Store.getJString(oDetails, "upi_id");
            String csUpiText = Store.getJString(oDetails, "upi_text");
            String csAmount = Store.getJString(oDetails, "pay_amount");

            // An empty upi_text or the literal text "null" means no ready link, and the intent is
            // built manually below.
            if (!TextUtils.isEmpty(csUpiText) && !TextUtils.equals("null", csUpiText))
            {
                Intent upi_link_intent = new Intent();
                upi_link_intent.setData(Uri.parse(csUpiText + "&am=" + csAmount));
                startActivity(Intent.createChooser(upi_link_intent, "Pay using"));
                return;
            }

            //MANUAL STAGING
            Intent upi_intent = getUPIIntent(csUpiId, csAmount);

            // The chooser lets the user pick which installed UPI app handles the request.
            Intent intent_chooser = Intent.createChooser(upi_intent, "Pay using");
            startActivity(intent_chooser);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private Intent getUPIIntent(String upi_id, String amount)
    {
        try
        {
            //Getting the uri
            //pa = payee address
            //pn = payee name / merchant name
            //tn = transaction note
            //am = amount
            //cu = currency
            Uri uri = new Uri.Builder()
                    .scheme("upi")
                    .authority("pay")
                    .appendQueryParameter("pa", upi_id)
                    .appendQueryParameter("pn", mStore.getField("store_name"))
                    .appendQueryParameter("tn", "Marketo-Payment-#" + ID)
                    .appendQueryParameter("am", amount)
                    .appendQueryParameter("cu", "INR")
                    .build();

            //Payment request intent
            Intent upi_intent = new Intent(Intent.ACTION_VIEW);
            // resolveActivity is checked after the data is set, because the URI scheme decides
            // which apps can match.
            upi_intent.setData(uri);

            //checking if any app resolved!
            if (upi_intent.resolveActivity(getPackageManager()) == null)
                return null;

            return upi_intent;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers get null both for a build failure and for no
        // handling app.
        return null;
    }
}
