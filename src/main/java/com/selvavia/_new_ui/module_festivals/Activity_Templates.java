/*
 * Lists message templates stored in a local table, filtered by a chosen festival, a chosen
 * greeting and three channel check boxes, and refreshes the table from a server when the screen
 * opens. onCreate copies filter extras into the two text fields' tags. refreshList builds the
 * adapter once, then reloads the rows after each filter change, each server save and each return
 * from a child screen. A tap either hands the template back to the caller, or sends it to a
 * contact and records festival or greeting events for that contact, or opens the editor. The
 * static pickers keep their target field and callbacks in static fields until their dialog is
 * dismissed.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui._server_api.Api_Calls_TourismPundit;
import main.java.com.selvavia._new_ui._server_api.ResponseData_Templates;
import main.java.com.selvavia._new_ui._server_api.RetrofitApiClass;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.database.Table_EventTemplates;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Db, context, RES_CANCEL and REQ_TEMPLATE are not declared here and come from the ActivityEx
 * hierarchy; Db is used from static methods too.
 */
public class Activity_Templates extends ActivityEx {

  /**
   * When true, a tap returns the chosen template to the caller instead of sending or editing it.
   * It starts false and is overwritten from the intent in onCreate.
   */
  boolean TAP_TO_SELECT = false;

  TextView tvNoResult;
  FastScrollRecyclerView rvTemplates;

  /**
   * Backing list handed to the adapter; refreshList clears and refills it in place so the adapter
   * keeps the same reference.
   */
  ArrayList<ContentValues> alTemplates;
  RecyclerListAdapter<ContentValues> raTemplates;

  /**
   * The two fields open pickers when tapped, and each field's tag holds the selected sid as a
   * decimal string that refreshList parses; a picker reset stores "0".
   */
  EditText edFestival,edGreeting;
  CheckBox cbSMS,cbWA,cbEmail;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.__activity_templates);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    tvNoResult = findViewById(R.id.tvNoResult);
    rvTemplates = findViewById(R.id.rvTemplates);
    edFestival = findViewById(R.id.edFestival);
    edGreeting = findViewById(R.id.edGreeting);
    cbSMS = findViewById(R.id.cbSMS);
    cbWA = findViewById(R.id.cbWA);
    cbEmail = findViewById(R.id.cbEmail);

    // The current value is passed as the default, so a missing extra leaves it false.
    TAP_TO_SELECT = getIntent().getBooleanExtra("TAP_TO_SELECT", TAP_TO_SELECT);
    // Filter ids arrive as int extras and are stored on the tags as strings: FILTER_F=12 gives tag
    // "12", and the field shows FILTER_NAME_F.
    if(getIntent().hasExtra("FILTER_F")) {
      edFestival.setTag(""+getIntent().getIntExtra("FILTER_F",0));
      edFestival.setText(getIntent().getStringExtra("FILTER_NAME_F"));
    }
    if(getIntent().hasExtra("FILTER_G")) {
      edGreeting.setTag(""+getIntent().getIntExtra("FILTER_G",0));
      edGreeting.setText(getIntent().getStringExtra("FILTER_NAME_G"));
    }

    // The first load runs before the server sync, so rows already stored show at once.
    refreshList();

    // Each picker writes its choice to the field's tag and then calls refreshList, so the list
    // follows every selection or reset; the check boxes reload directly.
    edFestival.setOnClickListener(v-> Activity_Templates.SelectFestival(this, edFestival, this::refreshList));
    edGreeting.setOnClickListener(v-> Activity_Templates.SelectGreeting(this, edGreeting, this::refreshList));
    cbSMS.setOnClickListener(v-> refreshList());
    cbWA.setOnClickListener(v-> refreshList());
    cbEmail.setOnClickListener(v-> refreshList());

    // Runs last; its callback reloads the list again once the server answers.
    syncTemplates();
   }

  /**
   * Sends the version data of the stored templates to the server, saves the list it returns and
   * reloads the screen.
   */
  private void syncTemplates() {
    try {
      // Retrofit runs the call asynchronously and, on Android, delivers both callbacks on the main
      // thread, so refreshList can touch views directly.
      RetrofitApiClass.getTP().create(Api_Calls_TourismPundit.class).getTemplates(Table_EventTemplates.getVersionData(Db)).enqueue(new Callback<List<ResponseData_Templates>>() {
        @Override
        public void onResponse(Call<List<ResponseData_Templates>> call, Response<List<ResponseData_Templates>> response) {
          try {
            // If saving or refreshing throws, the trace is only printed and the list keeps its
            // previous rows.
            Table_EventTemplates.saveList(Db,response.body());
            refreshList();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        @Override
        public void onFailure(Call<List<ResponseData_Templates>> call, Throwable t) {
          // Network and parsing failures show the throwable's message as a toast; a null message
          // prints as "null".
          Toast.makeText(context, ""+t.getMessage(), Toast.LENGTH_SHORT).show();
        }
      });
    } catch (Exception e) {e.printStackTrace();}
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.ja_category_view, menu);

    return true;
  }

  /**
   * Home and close both return RES_CANCEL with the original intent and finish; add opens the
   * editor for a new template.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        this.setResult(RES_CANCEL, getIntent());
        this.finish();
      }
      break;
      case R.id.action_add: {
        final Intent intent = new Intent(context, Activity_TemplatesEdit.class);
        if(getIntent().hasExtra("FILTER_F")) {
          // The editor receives the filter ids converted to strings, so int 12 becomes "12", along
          // with the display names.
          intent.putExtra("FILTER_F", "" + getIntent().getIntExtra("FILTER_F", 0));
          intent.putExtra("FILTER_NAME_F", getIntent().getStringExtra("FILTER_NAME_F"));
        }
        if(getIntent().hasExtra("FILTER_G")) {
          intent.putExtra("FILTER_G", "" + getIntent().getIntExtra("FILTER_G", 0));
          intent.putExtra("FILTER_NAME_G", getIntent().getStringExtra("FILTER_NAME_G"));
        }
        // ID 0 asks the editor for a new template rather than an existing row.
        intent.putExtra("ID",0);
        startActivityForResult(intent, REQ_TEMPLATE);
      }
      break;
      case R.id.action_close: {
        this.setResult(RES_CANCEL, getIntent());
        this.finish();
      }
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Callback for the second SelectFestival overload: it receives the chosen festival's sid, title
   * and start text, or 0 and two empty strings on reset.
   */
  interface RunAfter {
    @SuppressWarnings("UnusedParameters")
    void run(int sid,String name,String date);
  }
  /**
   * Creates the adapter on the first call only, then reloads rows using the festival tag, greeting
   * tag and the SMS, WhatsApp and email check boxes.
   */
  public void refreshList() {
    try {
      // Later calls skip this block and only replace the list contents.
      if(raTemplates == null) {
        alTemplates = new ArrayList<>();
        raTemplates = new RecyclerListAdapter<>(context, rvTemplates, R.layout.__lv_templates,alTemplates, null, new RecyclerListAdapter.Binder() {
          @Override
          public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {
            try {
              TextView tvName = holder.mItemView.findViewById(R.id.tvName);
              TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
              ImageView imgMore = holder.mItemView.findViewById(R.id.imgMore);

              // Each row is a ContentValues; the code below reads name, message_text, bmore, sid,
              // id, festival and greeting from it.
              tvName.setText(alTemplates.get(position).getAsString("name"));
              tvMemo.setText(alTemplates.get(position).getAsString("message_text"));

              // OnMoreClick gets the row position, the row view, the same 3-line limit used below,
              // the memo and arrow ids, and the adapter.
              imgMore.setOnClickListener(new ExtraListeners.OnMoreClick(position, holder.mItemView, 3, R.id.tvMemo,R.id.imgMore, raTemplates));
              // "T" in bmore expands the memo to up to 100 lines with the arrow turned 180
              // degrees; any other value collapses it to 3 lines with the arrow upright.
              if(alTemplates.get(position).getAsString("bmore").equals("T")) {
                tvMemo.setMaxLines(100);
                imgMore.setRotation(180);
              } else {
                tvMemo.setMaxLines(3);
                imgMore.setRotation(0);
              }

              // Posted so it runs after layout, when the memo's line count is known.
              tvMemo.post(new ExtraListeners.TextPost(holder.mItemView, 3, R.id.tvMemo,R.id.imgMore));
            } catch (Exception ex) {Log.d("listview", ex.toString());}
          }
          @Override
          public boolean onLongClick(RecyclerListAdapter<?> adapter, View v, final int position) {
            try {
              // Rows with sid above zero swallow the long press and show no menu.
              if(alTemplates.get(position).getAsInteger("sid") > 0) {
                return true;
              }

              // Item order comes from popup_options_para: index 0 edits, index 1 deletes.
              new AlertDialog.Builder(context).setCancelable(true)
                      .setItems(Lang.getStringArray(context, R.array.popup_options_para),(dialogInterface, i) -> {
                        // The sid check is repeated when an item is picked, before any edit or
                        // delete.
                        if(alTemplates.get(position).getAsInteger("sid") > 0) {
                          Toast.makeText(context, R.string.unable_to_modify_delete_readonly, Toast.LENGTH_SHORT).show();
                          return;
                        }
                        switch (i) {
                          case 0: {
                            Intent intent = new Intent(context, Activity_TemplatesEdit.class);
                            intent.putExtra("ID", alTemplates.get(position).getAsInteger("id"));
                            startActivityForResult(intent, REQ_TEMPLATE);
                          }
                          break;
                          case 1:{
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.action_confirm)
                                    .setMessage(R.string.msg_delete_confirm)
                                    .setPositiveButton(R.string.action_yes_delete, (dialog, which) -> {
                                      // The delete matches both the row's id and sid 0, then
                                      // reloads the list.
                                      Db.delete("event_templates", "ID="+alTemplates.get(position).getAsInteger("id")+" AND sid='" + 0 + "' ", null);
                                      refreshList();
                                    }).setNegativeButton(R.string.action_no_no, null).setCancelable(true)
                                    .show();
                          }
                          break;
                        }
                      }).show();
              return true;
            } catch (Exception e) {e.printStackTrace();}
            // Reached only when something above threw.
            return false;
          }
          @Override
          public void onClick(RecyclerListAdapter<?> adapter, View v, final int position) {
            try {
              // Branches are tried in order: return to caller, then send to a contact when pickLog
              // is set, then open the editor.
              if(TAP_TO_SELECT) {
                // The returned ID is the row's sid, not its local id, so a row whose sid is 0
                // returns 0.
                getIntent().putExtra("ID", alTemplates.get(position).getAsInteger("sid"));
                getIntent().putExtra("NAME", alTemplates.get(position).getAsString("name"));
                getIntent().putExtra("MESSAGE_TEXT", alTemplates.get(position).getAsString("message_text"));
                setResult(RESULT_OK, getIntent());
                finish();
              } else if(getIntent().getBooleanExtra("pickLog",false)){
                String message = alTemplates.get(position).getAsString("message_text");
                String contactName = getIntent().getStringExtra("contactName");
                String contactNumber = getIntent().getStringExtra("contactNumber");

                // If SMSorWA returns true the screen finishes at once; otherwise after() finishes
                // it once sending reports back.
                if(CommunicationUtils.SMSorWA(context, contactNumber, message, contactName, new CommunicationUtils.CommunicationListener() {
                  @Override
                  public boolean before(int comType, String sType) {
                    return false;
                  }

                  @Override
                  public void after(int comType, String sType, boolean fbStatus) {
                    // Events are recorded only when the listener reports success.
                    if(fbStatus) {
                      int festival = 0;
                      // A missing festival value makes the unboxing throw, which is caught,
                      // leaving 0 so nothing is recorded.
                      try {festival = alTemplates.get(position).getAsInteger("festival");} catch (Exception e) {e.printStackTrace();}
                      if(festival > 0) {
                        // A matching F row for this contact and festival sets festival to 0, so
                        // the insert below is skipped and no duplicate is stored.
                        Cursor cursor = Db.rawQuery("SELECT * FROM contact_events WHERE contact_number=? AND event_id='" + festival + "'  AND event_type='F'", new String[]{contactNumber});
                        if (cursor != null) try {
                          if(cursor.getCount() > 0) if (cursor.moveToFirst()) {
                            festival = 0;
                          }
                        } finally {
                          try {
                            cursor.close();
                          } catch (Throwable ignore) {
                          }
                        }
                        if(cursor != null) cursor.close();
                      }

                      if(festival > 0) {
                        // The festival's title becomes event_name, and event_date is event_from
                        // and event_time_from joined by one space.
                        Cursor cursor = Db.rawQuery("SELECT event_title,event_from,event_time_from FROM festivals WHERE sid=" + festival, null);
                        if (cursor != null) try {
                          if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            ContentValues cv = new ContentValues();
                            cv.put("event_type", "F");
                            cv.put("event_id", festival);
                            cv.put("event_name", cursor.getString(cursor.getColumnIndex("event_title")));
                            cv.put("event_date", cursor.getString(cursor.getColumnIndex("event_from")) + " " + cursor.getString(cursor.getColumnIndex("event_time_from")));
                            cv.put("contact_number", contactNumber);
                            cv.put("contact_name", contactName);
                            Db.insert("contact_events", "ID", cv);
                          }
                        } finally {
                          try {
                            cursor.close();
                          } catch (Throwable ignore) {
                          }
                        }
                        if(cursor != null) cursor.close();
                      }

                      int greeting = 0;
                      // Greetings follow the same steps as festivals, with type G and the
                      // greetings table.
                      try {greeting = alTemplates.get(position).getAsInteger("greeting");} catch (Exception e) {e.printStackTrace();}
                      if(greeting > 0) {
                        Cursor cursor = Db.rawQuery("SELECT * FROM contact_events WHERE contact_number=? AND event_id='" + greeting + "'  AND event_type='G'", new String[]{contactNumber});
                        if (cursor != null) try {
                          if(cursor.getCount() > 0) if (cursor.moveToFirst()) {
                            greeting = 0;
                          }
                        } finally {
                          try {
                            cursor.close();
                          } catch (Throwable ignore) {
                          }
                        }
                        if(cursor != null) cursor.close();
                      }

                      if(greeting > 0) {
                        Cursor cursor = Db.rawQuery("SELECT name FROM greetings WHERE sid=" + greeting, null);
                        if (cursor != null) try {
                          if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            ContentValues cv = new ContentValues();
                            cv.put("event_type", "G");
                            cv.put("event_id", greeting);
                            cv.put("event_name", cursor.getString(cursor.getColumnIndex("name")));
                            // Greetings carry no time of their own, so the date is
                            // DateUtils.getDateStr() followed by 00:00:00.
                            cv.put("event_date", DateUtils.getDateStr() + " " + "00:00:00");
                            cv.put("contact_number", contactNumber);
                            cv.put("contact_name", contactName);
                            Db.insert("contact_events", "ID", cv);
                          }
                        } finally {
                          try {
                            cursor.close();
                          } catch (Throwable ignore) {
                          }
                        }
                        if(cursor != null) cursor.close();
                      }
                    }
                    // Finishes whether or not sending succeeded.
                    finish();
                  }
                })) finish();
              } else if(alTemplates.get(position).getAsInteger("sid") == 0) {
                Intent intent = new Intent(context, Activity_TemplatesEdit.class);
                intent.putExtra("ID",alTemplates.get(position).getAsInteger("id"));
                startActivityForResult(intent, REQ_TEMPLATE);
              }
            } catch (Exception e) {e.printStackTrace();}
          }
          @Override
          public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
            // Returning false here and in onItemMove declines swipe-to-dismiss and drag-to-move.
            return false;
          }
          @Override
          public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
            return false;
          }
        });
        rvTemplates.setAdapter(raTemplates);
      }

      // The list is cleared before the query, so a failing query leaves it empty.
      alTemplates.clear();
      // Both tags must hold decimal integer strings.
      // If a tag is unset, parsing throws, the catch below logs it, and the list has already been
      // cleared but the adapter is not notified.
      ArrayList<ContentValues> altemp = Table_EventTemplates.getList(Db,Integer.parseInt(edFestival.getTag().toString()),Integer.parseInt(edGreeting.getTag().toString()), cbSMS.isChecked(), cbWA.isChecked(), cbEmail.isChecked());
      // A null result simply leaves the list empty.
      if(altemp != null) alTemplates.addAll(altemp);
      raTemplates.notifyDataSetChanged();

      // With no rows the "no result" text shows and the list is hidden; with rows it is the
      // reverse.
      tvNoResult.setVisibility(alTemplates.size() == 0 ? View.VISIBLE : View.GONE);
      rvTemplates.setVisibility(alTemplates.size() <= 0 ? View.GONE : View.VISIBLE);
    } catch (Exception e) {
      Log.e("refreshList", e.toString());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reloads after every child result, whatever the code, so edits and deletes made in the editor
    // appear here.
    refreshList();
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Target field and callbacks used by the festival picker dialog
  private static EditText mEditText;
  /**
   * Each public overload sets one callback and clears the other, so only one of them fires for a
   * given dialog.
   */
  private static Runnable mRunAfter1;
  private static RunAfter mRunAfter2;
  /**
   * Field overload: a selection stores the sid on the field's tag and the title in its text, then
   * runs the Runnable.
   */
  public static void SelectFestival(Context context, EditText v,Runnable runAfter) {
    mRunAfter1 = runAfter;
    mRunAfter2 = null;
    mEditText = v;
    SelectFestival(context);
  }
  /**
   * Callback overload: no field is filled and no reset button is shown; the callback gets the sid,
   * title and start text.
   */
  public static void SelectFestival(Context context,RunAfter runAfter) {
    mRunAfter1 = null;
    mRunAfter2 = runAfter;
    mEditText = null;
    SelectFestival(context);
  }
  /**
   * Builds parallel arrays from the festivals query and shows them as a dialog list.
   */
  private static void SelectFestival(Context context) {
    try {
      // GROUP BY sid gives one entry per festival sid, and the entries are sorted by title.
      Cursor cFestivals = Db.rawQuery("SELECT sid,event_title,event_from,event_time_from FROM festivals GROUP BY sid ORDER BY event_title", null);
      String suggestions[];
      String dates[];
      int ids[] ;
      try {
        if (cFestivals != null && cFestivals.getCount() > 0) {
          suggestions = new String[cFestivals.getCount()];
          dates = new String[cFestivals.getCount()];
          ids = new int[cFestivals.getCount()];
          // moveToNext starts from before the first row, so getPosition runs 0 to count-1 and
          // fills the arrays in order.
          while (cFestivals.moveToNext()) {
            suggestions[cFestivals.getPosition()] = cFestivals.getString(cFestivals.getColumnIndex("event_title"));
            dates[cFestivals.getPosition()] = cFestivals.getString(cFestivals.getColumnIndex("event_from")) + " " + cFestivals.getString(cFestivals.getColumnIndex("event_time_from"));
            ids[cFestivals.getPosition()] = cFestivals.getInt(cFestivals.getColumnIndex("sid"));
          }
        } else {
          // With no festivals, the toast shows and the method returns; the finally block still
          // closes the cursor.
          Toast.makeText(context, "No Festivals", Toast.LENGTH_SHORT).show();
          return;
        }
      } finally {
        try {if (cFestivals != null) {cFestivals.close();}} catch (Throwable ignore) { }
      } if(cFestivals != null) cFestivals.close();

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // The tapped index selects from the parallel arrays, so the third item gives ids[2],
      // suggestions[2] and dates[2].
      builder.setTitle("Festivals").setItems(suggestions, (dialog, which) -> {
        if(mEditText != null) {
          mEditText.setTag("" + ids[which]);
          mEditText.setText(suggestions[which]);
        }
        if(mRunAfter1 != null) mRunAfter1.run();
        if(mRunAfter2 != null) mRunAfter2.run(ids[which], suggestions[which], dates[which]);
      });
      // Reset stores "0" and an empty text, then runs the callback with 0 and two empty strings.
      if(mEditText != null) builder.setNeutralButton(R.string.action_reset, (dialog, which) -> {
        if(mEditText != null) {
          mEditText.setTag("0");
          mEditText.setText("");
        }
        if(mRunAfter1 != null) mRunAfter1.run();
        if(mRunAfter2 != null) mRunAfter2.run(0,"","");
      });
      // The listeners read the static fields when clicked, so they act on whatever the latest call
      // stored; dismissing clears them afterwards and drops the references.
      builder.setPositiveButton(R.string.action_cancel,null).show().setOnDismissListener(d -> {
        mEditText = null;
        mRunAfter1 = null;
        mRunAfter2 = null;
      });
    } catch (Exception e) {e.printStackTrace();}
  }
  /**
   * Unlike SelectFestival, the field and callback are captured by the lambdas instead of static
   * fields, a reset button is always shown, and mEditText must not be null.
   */
  public static void SelectGreeting(Context context, EditText mEditText,Runnable runAfter) {
    try {
      // One entry per greeting sid, sorted by name; the arrays are filled by cursor position as in
      // the festival picker.
      Cursor cGreetings = Db.rawQuery("SELECT sid,name FROM greetings GROUP BY sid ORDER BY name", null);
      String suggestions[];
      int ids[] ;
      try {
        if (cGreetings != null && cGreetings.getCount() > 0) {
          suggestions = new String[cGreetings.getCount()];
          ids = new int[cGreetings.getCount()];
          while (cGreetings.moveToNext()) {
            suggestions[cGreetings.getPosition()] = cGreetings.getString(cGreetings.getColumnIndex("name"));
            ids[cGreetings.getPosition()] = cGreetings.getInt(cGreetings.getColumnIndex("sid"));
          }
        } else {
          Toast.makeText(context, "No Greetings", Toast.LENGTH_SHORT).show();
          return;
        }
      } finally {
        try {if (cGreetings != null) {cGreetings.close();}} catch (Throwable ignore) { }
      } if(cGreetings != null) cGreetings.close();

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("Greetings").setItems(suggestions, (dialog, which) -> {
        // Selection stores the sid as a string on the tag and the name as the text, then runs the
        // callback.
        mEditText.setTag(""+ids[which]);
        mEditText.setText(suggestions[which]);
        if(runAfter != null) runAfter.run();
      }).setNeutralButton(R.string.action_reset, (dialog, which) -> {
        mEditText.setTag("0");
        mEditText.setText("");
        if(runAfter != null) runAfter.run();
      }).setPositiveButton(R.string.action_cancel,null).show();
    } catch (Exception e) {e.printStackTrace();}
  }
}
