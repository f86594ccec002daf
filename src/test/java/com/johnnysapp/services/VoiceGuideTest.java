/*
 * Drives Activity_VoiceGuide and the voice-command editors. Most tests start the guide with
 * EXTRA_NO_CREATE and a typed command in EXTRA_TEXT, wait until it starts an activity or speaks a
 * prompt, and then check the started intent's class and extras. Reminder-parsing tests read the
 * parsed name and time from the guide's VoiceHelper_Reminder. Form tests call the guide's
 * onCommand methods directly and work with the fragment placed in flVoiceContent. Editor tests
 * check what was written through DBHelper and the Table_ classes. setUp calls Screens.freshApp
 * before each test.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;
import com.selvavia.speech.synthesis.ModuleManager;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.module_voiceguide.VoiceHelper_Reminder;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentOptions;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_CustomCommands;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_CustomCommandsEditor;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_ItemsEdit;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_MenuItemsList;

/** Voice guide and voice commands: typed commands, the voice forms and the command lists. */
@RunWith(RobolectricTestRunner.class)
public class VoiceGuideTest {
    /**
     * Reassigned in setUp for every test.
     */
    private Application app;

    @Before
    public void setUp() {
        // The returned database is not kept here; tests that query use ActivityEx.Db or open their
        // own DBHelper.
        Screens.freshApp();
        app = Screens.app();
    }

    /**
     * Every guide intent carries EXTRA_NO_CREATE=true. Because putExtra returns the same Intent,
     * callers can chain further extras onto the result.
     */
    private static Intent guide(Application app) {
        return new Intent(app, Activity_VoiceGuide.class).putExtra(Activity_VoiceGuide.EXTRA_NO_CREATE, true);
    }

    /** What the voice guide has said so far. */
    private static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns an empty list before any TextToSpeech exists, so a waitFor condition built on it
        // stays false until speaking has started.
        return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
    }

    /**
     * A typed "custom command" makes the guide start Activity_CustomCommands and finish itself.
     * The test then builds that list from the very intent the guide started.
     */
    @Test
    public void aTypedCommandIsParsedAndRun() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class,
                guide(app).putExtra(Intent.EXTRA_TEXT, "custom command")).setup().get();

        // peekNextStartedActivity leaves the started intent queued, so the following
        // getNextStartedActivity still returns it.
        assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_CustomCommands.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The custom command list it leads to opens, empty so far, and its add button leads on to the editor.
        Activity_CustomCommands list = Robolectric.buildActivity(Activity_CustomCommands.class, next).setup().get();
        // With no saved custom commands, the empty-state text is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvCustomCommandsEmpty).getVisibility());
        list.findViewById(R.id.btnAddCustomCommand).performClick();
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_CustomCommandsEditor.class.getName(), editor.getComponent().getClassName());
        // The add button must send an ID of 0; the default of -1 tells a missing extra apart from
        // 0.
        assertEquals(0, editor.getIntExtra("ID", -1));
    }

    /**
     * The phrase "johnnysapp message" must lead to the chats list, which is then opened to check
     * that its rvMessages view exists.
     */
    @Test
    public void theMessagesCommandOpensTheChatsList() throws Exception {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class,
                guide(app).putExtra(Intent.EXTRA_TEXT, "johnnysapp message")).setup().get();

        assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_Messaging_Chats.class.getName(), next.getComponent().getClassName());
        assertNotNull(Screens.open(next).activity.findViewById(R.id.rvMessages));
    }

    /**
     * Only the leading word "scribble" is removed; all seven words after it must reach
     * Activity_Scribble_Entry in EXTRA_TEXT.
     */
    @Test
    public void aLongScribbleKeepsEveryWordSpoken() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class,
                guide(app).putExtra(Intent.EXTRA_TEXT, "scribble blue vase sits beside an old lamp")).setup().get();

        assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_Scribble_Entry.class.getName(), next.getComponent().getClassName());
        assertEquals("blue vase sits beside an old lamp", next.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * An sms command with a number but no text makes the guide ask for the message. The next
     * runCommand call supplies the answer. The started Messages intent must carry the number under
     * TO_NUMBER and the answer as EXTRA_TEXT.
     */
    @Test
    public void anSmsTakesTheNextAnswerAsItsMessage() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class,
                guide(app).putExtra(Intent.EXTRA_TEXT, "sms 9876543210")).setup().get();
        // Waiting on the spoken prompt makes sure runCommand is only called once the guide is
        // waiting for an answer.
        assertTrue(Screens.waitFor(() -> spoken().contains("Please say your message.")));

        a.runCommand("see you at the station");
        assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_Messaging_Messages.class.getName(), next.getComponent().getClassName());
        assertEquals("9876543210", next.getStringExtra("TO_NUMBER"));
        assertEquals("see you at the station", next.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The form receives the time DateUtils.getDateTime(-5). After Confirm, the saved TASK_TIME
     * must be later than the current time.
     */
    @Test
    public void aReminderWhoseTimePassedWhileTheFormWasOpenIsSavedAhead() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app)).setup().get();
        // The reminder form is opened by calling onCommandReminder directly; idling lets the
        // fragment transaction run before the form is looked up.
        a.onCommandReminder(125, "Water the plants", DateUtils.getDateTime(-5), false);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment form = a.getSupportFragmentManager().findFragmentById(R.id.flVoiceContent);
        form.getView().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the saved row back by name through the guide's shared database handle;
        // try-with-resources closes the cursor.
        try (Cursor c = ActivityEx.Db.rawQuery("SELECT TASK_TIME FROM todo_list WHERE TASK_NAME=?", new String[]{"Water the plants"})) {
            assertTrue(c.moveToFirst());
            // The stored string doubles as the assertion message, so a failure shows the saved
            // time.
            assertTrue(c.getString(0), DateUtils.getDateTime(c.getString(0)).after(DateUtils.getDateTime()));
        }
    }

    /** The reminder dialog as a typed reminder command leaves it, once it has a time. */
    private VoiceHelper_Reminder reminder(String command) {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app).putExtra(Intent.EXTRA_TEXT, command)).setup().get();
        assertTrue(command, Screens.waitFor(() -> a.getVoiceHelper().mVoiceHelperReminder.mTime != null));
        return a.getVoiceHelper().mVoiceHelperReminder;
    }

    /**
     * Hour of day, from 0 to 23, of the parsed reminder time.
     */
    private int reminderHour(String command) {
        Calendar c = Calendar.getInstance();
        c.setTime(reminder(command).mTime);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 12 pm must give hour 12 and 12 am hour 0, and "twelve o'clock" with no suffix is expected at
     * 12.
     */
    @Test
    public void twelvePmOrOClockIsNoonAndTwelveAmMidnight() {
        assertEquals(12, reminderHour("reminder pay the bills at 12 pm"));
        assertEquals(0, reminderHour("reminder pay the bills at 12 am"));
        assertEquals(12, reminderHour("reminder pay the bills at twelve o'clock"));
    }

    @Test
    public void anHourWithPmWrittenWithDotsIsTakenAsTheTime() {
        // "p.m." written with dots must be read as PM, so 3 becomes hour 15, and it must not
        // remain part of the name.
        VoiceHelper_Reminder r = reminder("reminder pay the bills at 3 p.m.");
        assertEquals("pay the bills", r.mName);
        assertEquals(15, r.mTime.getHours());
    }

    @Test
    public void theWordsAfterAClockTimeAreKept() {
        // Here the time comes before the day and the task words. The name must be only the
        // trailing words, and the date must be tomorrow.
        VoiceHelper_Reminder r = reminder("reminder at 7:30 tomorrow pay the bills");
        assertEquals("pay the bills", r.mName);
        assertTrue(DateUtils.sameDay(DateUtils.getDateTime(1, "D"), r.mTime));
    }

    /**
     * 12:01 am and 12 am have already passed today. Because a day offset is given, the date must
     * still be exactly three days ahead.
     */
    @Test
    public void aTimePastTodaySaidWithALaterDayKeepsThatDay() {
        Date in3Days = DateUtils.getDateTime(3, "D");
        assertTrue(DateUtils.sameDay(in3Days, reminder("reminder pay the rent in 3 days at 12:01 am").mTime));
        assertTrue(DateUtils.sameDay(in3Days, reminder("reminder pay the rent in 3 days at 12 am").mTime));
    }

    @Test
    public void aTimePastTodaySaidWithALaterMonthOrYearKeepsThatDate() {
        // getDateTime(2, "m") and getDateTime(1, "Y") supply the expected dates, and sameDay
        // compares only the calendar day.
        assertTrue(DateUtils.sameDay(DateUtils.getDateTime(2, "m"), reminder("reminder pay the rent in 2 months at 12:01 am").mTime));
        assertTrue(DateUtils.sameDay(DateUtils.getDateTime(1, "Y"), reminder("reminder pay the rent in 1 year at 12:01 am").mTime));
    }

    @Test
    public void aDayRolledIntoJanuaryStaysInJanuaryWhenATimeFollows() {
        // Picks 2 January of next year and turns it into a day count from today; on 30 December,
        // for example, that is 3 days. The reminder must land on that date at hour 19.
        LocalDate secondOfJanuary = LocalDate.of(LocalDate.now().getYear() + 1, 1, 2);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), secondOfJanuary);
        Date when = reminder("reminder pay the rent in " + days + " days at 7 pm").mTime;
        // LocalDate.toString gives yyyy-MM-dd, so both sides have the form of an ISO date followed
        // by a space and a two-digit hour.
        assertEquals(secondOfJanuary.toString() + " 19", new java.text.SimpleDateFormat("yyyy-MM-dd HH").format(when));
    }

    @Test
    public void theFirstWeekdayOfThisMonthCanBeTheFirst() {
        // Finds which weekday the 1st of this month falls on; names[0] is sunday because
        // DAY_OF_WEEK counts from Calendar.SUNDAY = 1. It then asks for "first <that day>" and
        // expects the 1st itself.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        String[] names = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        String day = names[first.get(Calendar.DAY_OF_WEEK) - 1];

        Calendar found = Calendar.getInstance();
        found.setTime(ModuleManager.getDateByDayName(new Date(), "first " + day, false, 1));
        assertEquals(first.get(Calendar.MONTH), found.get(Calendar.MONTH));
        assertEquals(1, found.get(Calendar.DATE));
    }

    /**
     * Built with no intent at all, so without EXTRA_NO_CREATE. The guide must stay open, and its
     * last permission request must be for RECORD_AUDIO.
     */
    @Test
    public void theMicButtonOpensTheGuideWhichAsksForTheMicrophone() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class).setup().get();
        assertTrue(!a.isFinishing());
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aReminderConfirmedOnTheVoiceFormIsSaved() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app)).setup().get();
        a.onCommandReminder(125, "Buy milk", DateUtils.getDateTime(90), false);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment form = a.getSupportFragmentManager().findFragmentById(R.id.flVoiceContent);
        assertNotNull(form);
        form.getView().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor c = ActivityEx.Db.rawQuery("SELECT COUNT(*) FROM todo_list WHERE TASK_NAME=?", new String[]{"Buy milk"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    /**
     * Focuses the date field and then the time field. Afterwards the newest dialog must be a
     * TimePickerDialog, and exactly one DatePickerDialog must be among all the dialogs shown.
     */
    @Test
    public void movingFromTheDateToTheTimeFieldOfTheVoiceFormOpensOnlyTheTimePicker() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app)).setup().get();
        a.onCommandReminder(125, "Buy milk", DateUtils.getDateTime(90), false);
        shadowOf(Looper.getMainLooper()).idle();

        View form = a.getSupportFragmentManager().findFragmentById(R.id.flVoiceContent).getView();
        form.findViewById(R.id.edEventDate).requestFocus();
        form.findViewById(R.id.edEventTime).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        // getShownDialogs covers every dialog shown during the test, so the date picker opened by
        // the first focus counts once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DatePickerDialog).count());
    }

    /**
     * The contact is handed to onCommandContacts at list index 1, after a null at index 0. Tapping
     * row 1 must store that contact's number as the first entry of mNumbersList.
     */
    @Test
    public void aContactTappedInTheVoiceListIsTakenWithItsNumber() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app)).setup().get();
        ContentValues contact = new ContentValues();
        contact.put("ID", 1);
        contact.put("CONTACT_ID", 7);
        contact.put("LOOKUP_KEY", "k7");
        contact.put("DISPLAY_NAME", "Anna Smith");
        contact.put("TYPE", "Mobile");
        contact.put("NUMBER", "+14155550123");
        ArrayList<ContentValues> contacts = new ArrayList<>();
        // The null entry keeps the real contact at index 1, the row tapped below.
        contacts.add(null);
        contacts.add(contact);
        a.onCommandContacts(contacts);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = a.getSupportFragmentManager().findFragmentById(R.id.flVoiceContent).getView().findViewById(R.id.rvContactList);
        Screens.tapRow(list, 1);
        assertEquals("+14155550123", a.getVoiceHelper().mNumbersList.get(0).getAsString("NUMBER"));
    }

    /**
     * Thirty app rows go into media_documents so the apps list has enough to scroll. Clearing the
     * output right after scrolling, then idling one second, must leave the guide running.
     */
    @Test
    public void leavingTheAppsListJustAfterScrollingItDoesNotCrash() {
        for (int i = 0; i < 30; i++) {
            ContentValues row = new ContentValues();
            row.put("MEDIA_NAME", "App " + i);
            row.put("MEDIA_DESCRIPTION", "");
            row.put("MEDIA_KEYS", "");
            row.put("MEDIA_TYPE", "A");
            row.put("MTYPE", "application");
            row.put("TIME", DateUtils.getDateTimeStr());
            row.put("LAST_TIME", DateUtils.getDateTimeStr());
            row.put("MEDIA_PATH", "org.example.app" + i);
            // "ID" is passed as the nullColumnHack argument of SQLiteDatabase.insert.
            ActivityEx.Db.insert("media_documents", "ID", row);
        }
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app)).setup().get();
        a.onCommandApps(null, "");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.getSupportFragmentManager().findFragmentById(R.id.flVoiceContent).getView().findViewById(R.id.rvAppsList);
        Screens.laidOut(list);
        list.scrollBy(0, 300);

        a.clearOutput(true);
        // The one-second idle runs whatever the scroll and clearOutput posted to the main looper
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!a.isFinishing());
    }

    /**
     * EXTRA_OPTIONS with EXTRA_OPTION_ID -3 must make the guide show FragmentOptions, whose list
     * must be visible and hold at least five rows.
     */
    @Test
    public void theOptionsOfACommandAreListedForAnotherVoiceScreen() {
        Activity_VoiceGuide a = Robolectric.buildActivity(Activity_VoiceGuide.class, guide(app)
                .putExtra(Activity_VoiceGuide.EXTRA_OPTIONS, true).putExtra(Activity_VoiceGuide.EXTRA_OPTION_ID, -3)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.flVoiceContent);
        assertTrue(shown instanceof FragmentOptions);
        RecyclerView options = shown.getView().findViewById(R.id.rvCommandOptions);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertTrue("scribble dictation options", options.getAdapter().getItemCount() >= 5);
    }

    @Test
    public void menuItemsFoundBySearchAreListedAndOpened() {
        // One hit runs at once.
        Intent single = new Intent(app, Activity_MenuItemsList.class).putExtra("ID", 24000)
                .putExtra("searchString", "settings").putExtra("execute", true).putExtra("searchMode", 0);
        // create() alone, without setup(), is enough here, because the start and the finish are
        // both observed right after onCreate.
        Activity_MenuItemsList direct = Robolectric.buildActivity(Activity_MenuItemsList.class, single).create().get();
        assertEquals(Preferences.class.getName(), shadowOf(direct).getNextStartedActivity().getComponent().getClassName());
        assertTrue(direct.isFinishing());

        // Several hits are listed; a tap opens one.
        Intent several = new Intent(app, Activity_MenuItemsList.class).putExtra("searchString", "").putExtra("searchMode", 0);
        Activity_MenuItemsList list = Robolectric.buildActivity(Activity_MenuItemsList.class, several).setup().get();
        RecyclerView rv = Screens.laidOut(list.findViewById(R.id.rvMenuItems));
        assertTrue(rv.getAdapter().getItemCount() > 5);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNotNull(shadowOf(list).getNextStartedActivity());
        assertTrue(list.isFinishing());
    }

    /**
     * Saving through the action_save item must return RESULT_OK (-1), rename command 24000 and
     * store its keywords. The input "preferences, configure , , configure" must yield two
     * keywords, so the blank and the repeated "configure" are not stored.
     */
    @Test
    public void editingAVoiceCommandStoresItsNameAndKeywords() {
        DBHelper db = new DBHelper(app);
        Intent intent = new Intent(app, Activity_ItemsEdit.class).putExtra("ID", 24000).putExtra("WHAT", 1);
        Activity_ItemsEdit edit = Robolectric.buildActivity(Activity_ItemsEdit.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edCommandName)).setText("Preferences");
        ((EditText) edit.findViewById(R.id.edCommandKeywords)).setText("preferences, configure , , configure");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertEquals(-1, shadowOf(edit).getResultCode());
        assertEquals("Preferences", Table_VoiceCommands.get(db, 24000).getField(Table_VoiceCommands.FIELD_COMMAND_NAME));
        assertEquals(2, Table_VoiceCommandsKeywords.getList(db, 24000).size());

        // A command needs a name.
        Activity_ItemsEdit blank = Robolectric.buildActivity(Activity_ItemsEdit.class, intent).setup().get();
        ((EditText) blank.findViewById(R.id.edCommandName)).setText(" ");
        // A name made of one space counts as missing, so saving keeps the editor open.
        blank.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(!blank.isFinishing());
        db.close();
    }

    /**
     * The editor gets one content item and then the speech text "scribble", which the test name
     * treats as an already-taken keyword. Saving must keep the editor open and leave the table
     * empty, which getAll reports as null.
     */
    @Test
    public void aNewCommandWhoseKeywordIsTakenIsNotStored() {
        Activity_CustomCommandsEditor e = Robolectric.buildActivity(Activity_CustomCommandsEditor.class).setup().get();
        e.findViewById(R.id.btnAddContent).performClick();
        // receiveResult answers the request the add button started with RESULT_OK and MODULE, DATA
        // and DATA_STR extras.
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), -1, new Intent().putExtra("MODULE", 1000)
                .putIntegerArrayListExtra("DATA", new ArrayList<>(List.of(1))).putStringArrayListExtra("DATA_STR", new ArrayList<>(List.of("Buy milk"))));
        ((EditText) e.findViewById(R.id.edSpeechText)).setText("scribble");
        e.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertTrue(!e.isFinishing());
        DBHelper db = new DBHelper(app);
        assertEquals(null, Table_CustomVoiceCommands.getAll(db));
        db.close();
    }

    /**
     * A command saved directly through Table_CustomVoiceCommands has its ID read back after save.
     * The list must show it as "1) Send parking spot", and tapping it must open the editor with
     * that ID.
     */
    @Test
    public void aSavedCustomCommandIsListedAndOpensInTheEditor() {
        DBHelper db = new DBHelper(app);
        Table_CustomVoiceCommands command = new Table_CustomVoiceCommands();
        command.setField(Table_CustomVoiceCommands.FIELD_CMD_NAME, "Send parking spot");
        command.save(db);
        int id = command.getFieldInt(Table_CustomVoiceCommands.FIELD_ID);

        Activity_CustomCommands list = Robolectric.buildActivity(Activity_CustomCommands.class).setup().get();
        RecyclerView rv = Screens.laidOut(list.findViewById(R.id.rvCustomCommands));
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1) Send parking spot", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        row.performClick();
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_CustomCommandsEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(id, editor.getIntExtra("ID", 0));
        db.close();
    }
}
