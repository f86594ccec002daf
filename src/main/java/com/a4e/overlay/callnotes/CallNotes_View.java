/*
 * Floating overlay window that shows the stored notes linked to the current call's number and lets
 * the user page through, open or delete them. onInflateView reads the call number and mode, adds a
 * draggable window sized to the screen, wires the buttons and calls loadNotes. loadNotes fills
 * alNotes from the database and calls showNote, or stops CallNotes_Service when nothing matches.
 * onClick shares alNotes and CurrentNoteIndex with showNote, and a confirmed delete calls
 * loadNotes again, which can close the whole overlay once the last note is gone.
 */
package main.java.com.a4e.overlay.callnotes;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.a4e.overlay.OverlayView;
import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

public class CallNotes_View extends OverlayView implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    public CallNotes_Service mService;

    private WindowManager windowManager;
    private LinearLayout llView;

    private LinearLayout llTitle;
    private LinearLayout llDetails;
    private LinearLayout llConfirm;
    private ImageView imgCallMode;
    private ImageButton btnMinimize;
    private LinearLayout llNav;
    private TextView tvTitle;
    private TextView tvCallInfo;
    private TextView tvNoteInfo;
    private TextView tvNavInfo;

    /**
     * Database handle from ActivityEx.createDb, opened in onInflateView and shared by loadNotes,
     * showNote's span call and the delete path.
     */
    private SQLiteDatabase Db;
    /**
     * Snapshot of the call number taken when the view inflates; showNote still reads the live
     * Receiver_CallsInOut value for the text it displays.
     */
    private String CALLING_NUMBER;
    private String CALLING_MODE;
    /**
     * One ContentValues per note row in query order (newest first); replaced on every loadNotes.
     */
    private ArrayList<ContentValues> alNotes;
    /**
     * Position in alNotes of the note on screen; reset to 0 on each load and kept in range by
     * showNote.
     */
    private int CurrentNoteIndex = 0;

    public CallNotes_View(CallNotes_Service service) {
        super(service, R.layout.__overlay_view_blank);

        mService = service;
    }

    @Override
    protected void onInflateView() {
        try {
            context = getContext();
            CALLING_NUMBER = Receiver_CallsInOut._CALL_NUMBER;
            CALLING_MODE = Receiver_CallsInOut._CALL_MODE;
            alNotes = new ArrayList<ContentValues>();
            Db = ActivityEx.createDb(context);

            llView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ja_overlay_view_call_note, null);

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


            // The window type depends on PermissionManager.is19(); FLAG_NOT_FOCUSABLE keeps
            // keyboard focus with the app underneath, so the call screen stays usable.
            final WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    PermissionManager.is19() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );


            //set size
            Display display = windowManager.getDefaultDisplay();
            Point
                    size = new Point();
            display.getSize(size);
            int width = size.x;
            // Window is 80% of the screen width and 33% of its height. On a 1080 x 2340 display
            // that gives 864 x 772 pixels.
            double adjWidth = 0.8 * width;
            myParams.width = (int) adjWidth;

            double adjHeight = 0.33 * size.y;
            myParams.height = (int) adjHeight;
            myParams.gravity = Gravity.TOP | Gravity.START;
            // Without a saved position the window is centred horizontally: (1080 - 864) / 2 = 108
            // on the display above. The default y is 100 pixels from the top.
            myParams.x = Pref.init(getContext()).getInt("PREF_POS_X", 0 + ((size.x - myParams.width) / 2));
            myParams.y = Pref.init(getContext()).getInt("PREF_POS_Y", 0 + 100);

            // The view is attached before findViewById runs, so the lookups below work on the
            // inflated tree that is now on screen.
            windowManager.addView(llView, myParams);

            //set instances

            llTitle = (LinearLayout) llView.findViewById(R.id.llTitle);
            llDetails = llView.findViewById(R.id.llDetails);
            llConfirm = llView.findViewById(R.id.llConfirm);
            imgCallMode = llView.findViewById(R.id.imgCallMode);
            btnMinimize = llView.findViewById(R.id.btnMinimize);
            llNav = llView.findViewById(R.id.llNav);
            tvTitle = llView.findViewById(R.id.tvTitle);
            tvCallInfo = llView.findViewById(R.id.tvCallInfo);
            tvNoteInfo = llView.findViewById(R.id.tvNoteInfo);
            tvNavInfo = llView.findViewById(R.id.tvNavInfo);

            //set events

            llView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            //remember the initial position.
                            initialX = myParams.x;
                            initialY = myParams.y;

                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //Calculate the X and Y coordinates of the view.
                            myParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            myParams.y = initialY + (int) (event.getRawY() - initialTouchY);


                            Pref.init(getContext()).setString("PREF_POS_X", String.valueOf(myParams.x));
                            Pref.init(getContext()).setString("PREF_POS_Y", String.valueOf(myParams.y));

                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(llView, myParams);
                            break;
                    }
                    // Returns false so the touch is not consumed here.
                    return false;
                }
            });

            // The second argument is 1 for the main buttons and 2 for the delete confirmation
            // buttons.
            addEventListeners(R.id.btnClose, 1);
            addEventListeners(R.id.btnMinimize, 1);
            addEventListeners(R.id.btnView, 1);
            addEventListeners(R.id.btnDelete, 1);
            addEventListeners(R.id.btnPrev, 1);
            addEventListeners(R.id.btnNext, 1);
            addEventListeners(R.id.btnDeleteNo, 2);
            addEventListeners(R.id.btnDeleteYes, 2);

            //initialize

            tvTitle.setText(getResources().getText(R.string.app_name));

            // Any mode other than "IN" shows the outgoing icon; a null mode throws and is caught
            // below, which leaves the rest of the setup undone.
            imgCallMode.setImageResource(CALLING_MODE.equals("IN") ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);
            tvCallInfo.setText(Receiver_CallsInOut._CALL_NUMBER);


            //load notes

            loadNotes();


        } catch (Exception e) {
            Log.e("onInflateView", e.toString());
        }
    }

    /**
     * Both accepted values of what look up the id in llView the same way; any other value leaves v
     * null and setOnClickListener throws.
     */
    public void addEventListeners(int id, int what) {
        View v = null;
        switch (what) {
            case 1:
                v = llView.findViewById(id);
                break;
            case 2:
                v = llView.findViewById(id);
                break;
        }

        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
    }

    /**
     * Detaches the window from WindowManager; the service calls this before discarding the view.
     */
    public void removeView() {
        try {
            windowManager.removeView(llView);
        } catch (Exception e) {
            Log.e("removeView",e.toString());
        }
    }

    private void loadNotes() {
        Cursor c = null;
        try {
            //remove delete warning layout on every refresh
            llConfirm.setVisibility(View.GONE);
            llDetails.setVisibility(View.VISIBLE);

            String
                    phoneNumber = CallNotes_Service.purifyPhoneNumber(CALLING_NUMBER);


            // Joins each contact link to its scribble and the category description, groups to one
            // row per scribble (PID) and sorts by last edit time, or creation time when unset,
            // newest first.
            c = Db.rawQuery(
                    "" +
                            "SELECT A.ID,A.PID,A.ATTACH_ID,A.ATTACH_DATA,IFNULL(S.LAST_TIME,S.TIME) LAST_TIME,S.MEMO,IFNULL(C.DESCRIPTION,'') DESCRIPTION" +
                            " FROM data_attached A INNER JOIN scribble S ON S.ID=A.PID LEFT JOIN para C ON C.PCODE=S.CATEGORY" +
                            " WHERE A.TYPE='S' AND A.ATTACH_ID LIKE 'contact:%'" +
                            " AND A.ATTACH_DATA LIKE ?" +
                            " GROUP BY A.PID" +
                            " ORDER BY IFNULL(S.LAST_TIME,S.TIME) DESC" +
                            "",
                    new String[]{"%" + phoneNumber + "%"}
            );

            // Previous and next buttons are only shown when there are at least two notes.
            llNav.setVisibility(c.getCount() > 1 ? View.VISIBLE : View.GONE);
            if (c.getCount() > 0) {

                alNotes.clear();
                alNotes = Http.cursorToContentValuesList(c);
                CurrentNoteIndex = 0;
                showNote(0);

            } else {
                // No notes left, for example after deleting the last one, so the service closes
                // this overlay.
                CallNotes_Service.stop(1, context);
            }


        } catch (Exception e) {
            Log.e("loadNotes", e.toString());
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * step is a move from the current note, not a position. Steps of -1, 0 and 1 wrap: with 3
     * notes, back from 0 lands on 2 and forward from 2 lands on 0.
     */
    private void showNote(int step) {
        try {
            CurrentNoteIndex += step;
            CurrentNoteIndex = CurrentNoteIndex < 0 ? alNotes.size() - 1 : CurrentNoteIndex;
            CurrentNoteIndex = CurrentNoteIndex >= alNotes.size() ? 0 : CurrentNoteIndex;

            String ATTACH_DATA = alNotes.get(CurrentNoteIndex).getAsString("ATTACH_DATA");
            // Takes the text between the first ':' and the next ',' as a name; "a:b,c" gives "b".
            // If ATTACH_DATA has no ':', the index 1 lookup throws and the catch below skips the
            // rest of the display.
            String name = ATTACH_DATA.split(":")[1].split(",")[0];
            tvCallInfo.setText(Lang.getString(context, R.string.msg_calling) + " " + Receiver_CallsInOut._CALL_NUMBER + (name.equals("") ? "" : " - " + name));

            // Prefixes the memo with "DESCRIPTION: " only when the note has a category
            // description; the query turns a missing one into an empty string.
            tvNoteInfo.setText((alNotes.get(CurrentNoteIndex).getAsString("DESCRIPTION").equals("") ? "" : alNotes.get(CurrentNoteIndex).getAsString("DESCRIPTION") + ": ") + alNotes.get(CurrentNoteIndex).getAsString("MEMO"));
            // Counter is 1-based: the first of 3 notes shows "1/3".
            tvNavInfo.setText(String.valueOf(CurrentNoteIndex + 1) + "/" + String.valueOf(alNotes.size()));

            // Span styling has its own try, so a failure there still leaves the text and counter
            // already set.
            try {
                Activity_DrawView.setSpans(context, Db, alNotes.get(CurrentNoteIndex).getAsInteger("PID"), "S", tvNoteInfo, false);
            } catch (Exception e) {
                Log.e("setSpans",e.toString());
            }

        } catch (Exception e) {
            Log.e("showNote",e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnClose:
                    CallNotes_Service.stop(1, context);
                    break;
                case R.id.btnDelete:
                    // Delete asks for confirmation first by swapping the details and navigation
                    // for the confirm panel.
                    llConfirm.setVisibility(View.VISIBLE);
                    llDetails.setVisibility(View.GONE);
                    llNav.setVisibility(View.GONE);
                    break;
                case R.id.btnDeleteNo:
                    llConfirm.setVisibility(View.GONE);
                    llDetails.setVisibility(View.VISIBLE);
                    llNav.setVisibility(alNotes.size() <= 1 ? View.GONE : View.VISIBLE);
                    break;
                case R.id.btnDeleteYes:

                    // Counts this scribble's contact links to choose between deleting the whole
                    // note and removing just this one contact.
                    Cursor c = Db.rawQuery(
                            "" +
                                    "SELECT *" +
                                    " FROM data_attached" +
                                    " WHERE TYPE='S' AND ATTACH_ID LIKE 'contact:%'" +
                                    " AND PID=" + alNotes.get(CurrentNoteIndex).getAsString("PID") +
                                    "",
                            null
                    );
                    try {

                        if (c.getCount() > 0) {
                            //if only one scribble, delete
                            if (c.getCount() == 1) {
                                Db.delete("scribble", "ID=" + alNotes.get(CurrentNoteIndex).getAsString("PID"), null);
                                Db.delete("data_attached", "TYPE='S' AND PID=" + alNotes.get(CurrentNoteIndex).getAsString("PID"), null);

                                //also delete reminders
                                Db.delete("reminders", "TYPE='S' AND PID=" + alNotes.get(CurrentNoteIndex).getAsString("PID"), null);
                            }
                            //if more than 1 scribble linke, just dlete the link
                            else {
                                //remove from memo
                                Db.execSQL("UPDATE scribble SET MEMO=REPLACE(MEMO,'[" + alNotes.get(CurrentNoteIndex).getAsString("ATTACH_ID") + "]','') WHERE ID=" + alNotes.get(CurrentNoteIndex).getAsString("PID"));
                                //delete link
                                Db.delete("data_attached", "ID=" + alNotes.get(CurrentNoteIndex).getAsString("ID"), null);
                            }

                            // Reloading resets the index to 0 and closes the overlay if no notes
                            // remain for this number.
                            loadNotes();
                        }

                    } finally {
                        try {
                            if (c != null) {
                                c.close();
                                c = null;
                            }
                        } catch (Exception e) {
                        }
                    }

                    break;
                case R.id.btnMinimize:
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) llView.getLayoutParams();
                    // Treats the window as minimised when it is no taller than the title bar plus
                    // 30 pixels. Restoring reads the earlier height from the view's tag;
                    // minimising stores the current height there first. With a 60 pixel title the
                    // minimised height is 90.
                    if (params.height <= llTitle.getLayoutParams().height + 30) {
                        params.height = Integer.parseInt(llView.getTag().toString());
                        // Rotation 180 marks the restored state; the btnView case uses it to
                        // decide whether to minimise.
                        btnMinimize.setRotation(180);

                    } else {
                        llView.setTag(params.height);
                        params.height = llTitle.getLayoutParams().height + 30;
                        btnMinimize.setRotation(0);
                    }
                    windowManager.updateViewLayout(llView, params);
                    break;
                case R.id.btnView:

                    Intent scribbleIntent = new Intent(context, Activity_Scribble_Entry.class);
                    scribbleIntent.putExtra("ID", alNotes.get(CurrentNoteIndex).getAsInteger("PID"));
                    // NEW_TASK is required because the activity is started from a service context,
                    // not from an activity.
                    scribbleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(scribbleIntent);
                    // If the window is in its restored state, a simulated btnMinimize click
                    // collapses it to the title bar.
                    if (btnMinimize.getRotation() == 180) {
                        onClick(btnMinimize);
                    }
                    //reset some views
                    llConfirm.setVisibility(View.GONE);
                    llDetails.setVisibility(View.VISIBLE);
                    llNav.setVisibility(alNotes.size() <= 1 ? View.GONE : View.VISIBLE);
                    break;
                case R.id.btnPrev:
                    showNote(-1);
                    break;
                case R.id.btnNext:
                    showNote(1);
                    break;
            }
        } catch (Exception e) {
            // Errors are also shown to the user as a toast, not only logged.
            Log.e("onClick", e.toString());
            ToastIt(e.toString());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnClose:
                    ToastIt(Lang.getString(context, R.string.action_close));
                    break;
                case R.id.btnDelete:
                    ToastIt(Lang.getString(context, R.string.action_delete_note));
                    break;
                case R.id.btnMinimize:
                    ToastIt(Lang.getString(context, R.string.action_min_max_window));
                    break;
                case R.id.btnPrev:
                    ToastIt(Lang.getString(context, R.string.action_prev_note));
                    break;
                case R.id.btnView:
                    ToastIt(Lang.getString(context, R.string.action_view_note));
                    break;
                case R.id.btnNext:
                    ToastIt(Lang.getString(context, R.string.action_next_note));
                    break;
            }
        } catch (Exception e) {
            Log.e("onLongClick",e.toString());
        }
        return false;
    }


    /**
     * Short toast in the service context, used for button hints and click errors.
     */
    public void ToastIt(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
