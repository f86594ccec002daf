/*
 * Lists saved contact events (festival or greeting entries tied to a contact number) from the
 * local database and lets the user narrow them by one festival or greeting and one contact. The
 * filter state lives in two EditText tags: edFestival holds "id,type,date" and edCustomer holds a
 * cleaned phone number, with a leading "0" meaning no filter. Picking or clearing a contact,
 * picking a festival, deleting a row or a successful return from the edit screen each end in
 * refreshList, which rebuilds the query from those tags and reloads the adapter's list. The add
 * buttons and row clicks open the edit screen with request code 110, passing the current selection
 * as defaults.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Collections;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;

public class Activity_FestivalsGreetingsContacts extends ActivityEx {
    Button btnAddFestival, btnAddGreeting, btnAddContact;
    EditText edFestival, edCustomer;
    FastScrollRecyclerView rvItems;
    /**
     * The adapter is bound to alItems, so refreshList fills that same list in place and then
     * notifies the adapter instead of creating a new one.
     */
    RecyclerListAdapter<ContentValues> raItems;
    ArrayList<ContentValues> alItems;
    TextView tvNoResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_festivals_greetings_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rvItems = findViewById(R.id.rvItems);
        tvNoResult = findViewById(R.id.tvNoResult);
        edFestival = findViewById(R.id.edFestival);
        edCustomer = findViewById(R.id.edCustomer);
        btnAddContact = findViewById(R.id.btnAddContact);
        btnAddFestival = findViewById(R.id.btnAddFestival);
        btnAddGreeting = findViewById(R.id.btnAddGreeting);

        // A caller may preselect a contact; the tag gets the cleaned number because refreshList
        // filters on the tag, not on the shown text.
        if(getIntent().hasExtra("contactName")){
            edCustomer.setText(getIntent().getStringExtra("contactName"));
            edCustomer.setTag(PhoneNumberCleaner.format(getIntent().getStringExtra("contactNumber")));
        }

        if(getIntent().hasExtra("festgreet")){
            // Builds the same "id,type,date" tag that selectFestivalGreetings writes, so
            // preselected and picked festivals are read the same way by the buttons and
            // refreshList.
            edFestival.setTag(getIntent().getIntExtra("festgreet_id",0)+","+ getIntent().getStringExtra("festgreet_tye")+","+ getIntent().getStringExtra("festgreet_date"));
            edFestival.setText(getIntent().getStringExtra("festgreet")+ (TextUtils.isEmpty(getIntent().getStringExtra("festgreet_date"))? "": " - "+ getIntent().getStringExtra("festgreet_date")) );
        }

        //region RecyclerView
        initListAdapter();
        // Must run after the intent extras are applied so the first load already honours any
        // preselected contact or festival.
        refreshList();
        //endregion

        edFestival.setOnClickListener(v-> selectFestivalGreetings());
        edCustomer.setOnClickListener(v-> {
            // A tag of "0" means no contact is chosen, so a tap goes straight to the picker;
            // otherwise the user may clear or replace the current contact.
            if(edCustomer.getTag().toString().equals("0")){
                Intent i = new Intent(this, Activity_CallLogSMSContactPick.class);
                i.putExtra("TAB",2);
                startActivityForResult(i,REQ_CALLLOG);
            }else{
                new AlertDialog.Builder(context).setItems(new String[]{"Clear Selection","Change Contact"}, (dialog, which) -> {
                    if(which == 0){ //Clear Selection
                        // Resetting the tag to "0" is what removes the contact filter; clearing
                        // only the text would leave the list filtered.
                        edCustomer.setText(""); edCustomer.setTag("0"); refreshList();
                    }else{ //Change Contact
                        Intent i = new Intent(this, Activity_CallLogSMSContactPick.class);
                        i.putExtra("TAB",2);
                        startActivityForResult(i,REQ_CALLLOG);
                    }
                }).setNegativeButton(R.string.action_cancel, null).show();
            }
        });
        btnAddContact.setOnClickListener(v-> {
            Intent i = new Intent(context, Activity_ContactGreetingEdit.class);
            i.putExtra("ID", 0);
            // For a picked greeting the tag is like "5,G,", and split drops the trailing empty
            // string, giving two elements; that is why the festival branches check sTag.length>2
            // before reading the date.
            String[] sTag = edFestival.getTag().toString().split(",");
            // Defaults to a festival entry; it is replaced below only when a festival or greeting
            // is selected.
            i.putExtra("TYPE", "F");
            if(!sTag[0].startsWith("0")){ //Set Selectec Info from festival/greeting selections
                if(sTag[1].equals("F")) { //Festivals
                    i.putExtra("TYPE","F");
                    i.putExtra("FID", Integer.parseInt(sTag[0]));
                    // The full field text is passed, which for a festival includes the " - date"
                    // suffix added when it was picked.
                    i.putExtra("FNAME", edFestival.getText().toString());
                    i.putExtra("FDATE", sTag.length>2 ? sTag[2] : "");
                }else if(sTag[1].equals("G")) { //Greetings
                    i.putExtra("TYPE","G");
                    i.putExtra("GID", Integer.parseInt(sTag[0]));
                    i.putExtra("GNAME", edFestival.getText().toString());
                }
            }
            // Request code 110 makes onActivityResult reload the list when the edit screen returns
            // RESULT_OK.
            startActivityForResult(i, 110);
        });
        btnAddFestival.setOnClickListener(v-> {
            Intent i = new Intent(context, Activity_ContactGreetingEdit.class);
            i.putExtra("ID", 0);
            i.putExtra("TYPE", "F");

            String[] sTag = edFestival.getTag().toString().split(",");
            // A selected greeting is ignored here, so the new festival entry opens with no preset
            // festival.
            if(!sTag[0].startsWith("0")){
                if(sTag[1].equals("F")) { //Festivals
                    i.putExtra("FID", Integer.parseInt(sTag[0]));
                    i.putExtra("FNAME", edFestival.getText().toString());
                    i.putExtra("FDATE", sTag.length>2 ? sTag[2] : "");
                }
            }
            startActivityForResult(i, 110);
        });
        btnAddGreeting.setOnClickListener(v-> {
            Intent i = new Intent(context, Activity_ContactGreetingEdit.class);
            i.putExtra("ID", 0);
            i.putExtra("TYPE", "G");

            String[] sTag = edFestival.getTag().toString().split(",");
            if(!sTag[0].startsWith("0")){
                // Only a selected greeting is carried over; a selected festival is ignored for a
                // new greeting entry.
                if(sTag[1].equals("G")) { //Greetings
                    i.putExtra("GID", Integer.parseInt(sTag[0]));
                    i.putExtra("GNAME", edFestival.getText().toString());
                }
            }
            startActivityForResult(i, 110);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.__fest_greets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == R.id.action_show_fest_greet) {
            Intent iFestGreet = new Intent(context, Activity_FestivalsGreetings.class);
            // Request code 250 has no branch in onActivityResult, so returning from that screen
            // does not reload this list.
            startActivityForResult(iFestGreet, 250);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQ_CALLLOG && resultCode==RESULT_OK){
            // A null result means the contact lookup failed, in which case the current contact and
            // list are left as they were.
            String[] sNumberName = getNumberAndName(data);
            if(sNumberName!= null){
                edCustomer.setText(sNumberName[0]+" "+sNumberName[1]);
                // The display text is "number name", but only the number goes into the tag that
                // refreshList filters on.
                edCustomer.setTag(sNumberName[0]);
                refreshList();
            }
        }else if(requestCode==110 && resultCode==RESULT_OK){
            refreshList();
        }
    }

    private String[] getNumberAndName(Intent data){
        try{
            // Without a content URI the picker is taken to have returned the number and name as
            // extras; with a URI the contact is read through ContactData and only its first phone
            // number is used.
            if(data.getData() == null){
                return new String[]{
                        PhoneNumberCleaner.format(data.getStringExtra("number")),
                        data.getStringExtra("name")
                };
            }else{
                ContactData cd = new ContactData(context);
                cd.getContactData(data.getData());

                return new String[]{
                        PhoneNumberCleaner.format(cd.PhoneNumberList.get(0).getAsString("NUMBER")),
                        cd.DISPLAY_NAME
                };
            }
        }catch(Exception e) { e.printStackTrace(); }
        // Any exception during either lookup, such as a contact with no phone numbers, ends up
        // here.
        return null;
    }

    //region RecyclerList
    private void initListAdapter() {
        try {
            alItems = new ArrayList<>();
            // Moves, swipe dismissals and long clicks all return false, so only binding and plain
            // clicks have behaviour.
            raItems = new RecyclerListAdapter<>(this, rvItems, R.layout.__lv_fest_greets, alItems, null, new RecyclerListAdapter.Binder() {
                @Override
                public boolean onItemMove(RecyclerListAdapter<?> adapter, int sourcePosition, int targetPosition) { return false; }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) { return false; }

                @Override
                public boolean onLongClick( RecyclerListAdapter<?> adapter, View view, int position) { return false; }

                @Override
                public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                    try {
                        ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);
                        TextView tvFest = holder.mItemView.findViewById(R.id.tvFest);
                        TextView tvInfo = holder.mItemView.findViewById(R.id.tvInfo);
                        ImageView imgReminder = holder.mItemView.findViewById(R.id.imgReminder);
                        ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);

                        tvName.setText(alItems.get(position).getAsString("contact_name"));
                        tvNumber.setText(alItems.get(position).getAsString("contact_number"));
                        // The festival line is always hidden because each row shows the date and,
                        // when a template is joined, its name in tvInfo instead.
                        tvFest.setVisibility(View.GONE);
                        tvInfo.setText(DateUtils.getLocalDate(alItems.get(position).getAsString("event_date"))+
                                (TextUtils.isEmpty(alItems.get(position).getAsString("template_name")) ?"":", "+alItems.get(position).getAsString("template_name")));
                        // The reminder lookup result is cached in the row's ContentValues, so it
                        // runs once per row per load rather than on every rebind; refreshList
                        // clears the list, so a reload looks it up again.
                        if(!alItems.get(position).containsKey("REMINDER_ENABLED")){
                            Reminder reminder = new Reminder(context, Db);
                            // A row counts as having a reminder only if Reminder.open succeeds for
                            // this event id with type "G" and yields a positive ID.
                            alItems.get(position).put("REMINDER_ENABLED", reminder.open(alItems.get(position).getAsInteger("id"),"G") && reminder.ID>0);
                        }
                        imgReminder.setVisibility((alItems.get(position).getAsBoolean("REMINDER_ENABLED")? View.VISIBLE:View.GONE));
                        btnRemove.setOnClickListener(vw-> {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.action_confirm)
                                    .setMessage(R.string.msg_delete_confirm)
                                    .setPositiveButton(R.string.action_yes_delete, (dialog, which) -> {
                                        // Deletes the event row first and then any reminder stored
                                        // for it, and reloads so the adapter no longer holds the
                                        // removed item.
                                        Db.delete("contact_events","ID="+alItems.get(position).getAsInteger("id"),null);
                                        Reminder reminder = new Reminder(context, Db);
                                        if(reminder.open(alItems.get(position).getAsInteger("id"),"G")) reminder.delete();
                                        refreshList();
                                    }).setNegativeButton(R.string.action_no_no, null).setCancelable(true).show();
                        });

                        ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), tvNumber.getText().toString());
                    }catch(Exception e){ Log.d("onBindView", e.toString());}
                }

                @Override
                public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
                    try {
                        Intent i = new Intent(context, Activity_ContactGreetingEdit.class);
                        // Passing the row's own id opens the edit screen for the existing event,
                        // unlike the add buttons, which pass 0.
                        i.putExtra("ID", alItems.get(position).getAsInteger("id"));
                        startActivityForResult(i, 110);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void refreshList(){
        try {
            // Cleared first so a failed query leaves an empty list rather than stale rows.
            alItems.clear();
            Cursor cur = null;
            String whereClause = "";
            ArrayList<String> whereArgs = new ArrayList<>();
            String festGreetTag = edFestival.getTag().toString();
            // With a festival tag such as "12,F,date", the clause is " AND event_type=? AND
            // event_id=? " and the args become ["F","12"]; the type is added before the id to
            // match the placeholder order.
            if(!festGreetTag.startsWith("0")){
                String[] sTag = festGreetTag.split(",");
                whereClause = " AND event_type=? AND event_id=? ";
                whereArgs.add(sTag[1]);
                whereArgs.add(sTag[0]);
            }
            // The contact filter is appended after the festival filter, so its number is always
            // the last argument.
            if(!edCustomer.getTag().toString().equals("0")) {
                whereClause = whereClause + " AND contact_number=? ";
                whereArgs.add(String.valueOf(PhoneNumberCleaner.format(edCustomer.getTag().toString())));
            }
            String query = "SELECT e.id,e.contact_name,e.contact_number,e.event_type,e.event_id,e.event_name,e.event_date,e.template_id,t.name template_name " +
                            " FROM contact_events e " +
                            " LEFT JOIN event_templates t ON t.id=e.template_id " +
                            " WHERE e.id>0 "+whereClause+" ORDER BY e.event_date ASC";

            try{
                cur = Db.rawQuery(query, whereArgs.toArray(new String[0]));
                // Rows are copied into ContentValues so the cursor can be closed right away in the
                // finally block.
                if(cur!=null && cur.getCount()>0) alItems.addAll(Http.cursorToContentValuesList(cur));
            } finally { if(cur!=null) cur.close(); }
            raItems.notifyDataSetChanged();
            // Exactly one of the empty message and the list is shown, based on the reloaded size.
            tvNoResult.setVisibility(alItems.size()==0? View.VISIBLE: View.GONE);
            rvItems.setVisibility(alItems.size()>0? View.VISIBLE: View.GONE);
        }catch(Exception e){ Log.e("refreshList",e.toString()); }
    }
    //endregion

    private void selectFestivalGreetings() {
        try {
            ArrayList<ContentValues> alFests = new ArrayList<>();
            Cursor cur;
            // Greetings get empty event_from and time columns and type "G", so both queries return
            // the same columns and can share one list.
            cur = Db.rawQuery("SELECT sid,name as description,'' event_from,'' event_time_from,'G' as typ FROM greetings GROUP BY sid ORDER BY name", null);
            try {
                if(cur!=null && cur.getCount()>0) alFests.addAll(Http.cursorToContentValuesList(cur));
            } finally {
                if(cur!=null) cur.close();
            }

            cur = Db.rawQuery("SELECT sid,event_title as description,event_from,event_time_from,'F' as typ FROM festivals GROUP BY sid ORDER BY event_title", null);
            try{
                if(cur!=null && cur.getCount()>0) alFests.addAll(Http.cursorToContentValuesList(cur));
            } finally {
                if(cur!=null) cur.close();
            }

            if(alFests.size()==0){
                Toast.makeText(context, R.string.no_greetings_and_festivals,Toast.LENGTH_SHORT).show();
            }else{
                // Greetings and festivals are merged and sorted together by description, so their
                // order in the dialog is alphabetical, not grouped by type.
                Collections.sort(alFests, (lhs, rhs) -> lhs.getAsString("description").compareTo(rhs.getAsString("description")));
                String[] sFest = new String[alFests.size()];

                for(int i=0, n=alFests.size(); i<n; i++){
                    sFest[i] = alFests.get(i).getAsString("description");
                    if(TextUtils.equals("F",alFests.get(i).getAsString("typ"))){
                        // Only festivals get a " - date" suffix; e.g. a festival with event_from
                        // "X" appears as "Name - X".
                        sFest[i] += " - "+alFests.get(i).getAsString("event_from");
                    }
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.greetings_festivals)
                        .setItems(sFest, (dialog, which) -> {
                            // A greeting's event_from is the empty string, so its tag ends in ","
                            // (e.g. "5,G,"), which the add buttons handle through their length
                            // check.
                            edFestival.setTag(alFests.get(which).getAsInteger("sid")+","+alFests.get(which).getAsString("typ")+","+alFests.get(which).getAsString("event_from"));
                            edFestival.setText(sFest[which]);
                            // Reloading right after choosing applies the new festival or greeting
                            // filter along with any contact filter.
                            refreshList();
                        }).setPositiveButton(R.string.action_cancel,null).show();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

}
