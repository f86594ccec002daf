/*
 * Two-way traffic with VoiceHelper drives the screen: the helper reports through the
 * VoiceHelper_Events methods, which fill the text views or put a list or form into flVoiceContent.
 * The fragment shown calls back through the InteractionListener methods (runCommandWith*,
 * startVoiceEx, stopVoice), which load the helper's fields and resume it with processCommand or
 * processCommandAfter. Only one fragment is held at a time, in mFragment, and it also gets clicks,
 * back presses and activity results. mRunning mirrors whether a command or listening turn is under
 * way: showRunning and showIdle draw the two states. The lifecycle methods stop the helper and the
 * speech library whenever the screen goes away.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.selvavia.speech.synthesis.SynthesisData;

import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.ui.SpeechProgressView;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentApps;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentContacts;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentEx;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentFetch;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentMyLogs;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentOptions;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentPhoneModeOptions;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentRecentEvents;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentReminder;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.InteractionListener;

/**
 * The voice assistant. A command is spoken (through VoiceHelper and the speech library) or typed
 * into edListen, parsed by com.selvavia.speech.synthesis and run by the VoiceHelper_* handlers;
 * their lists and forms are shown here as fragments. Extras: Intent.EXTRA_TEXT runs that command
 * at once; OPTIONS with OPTION_ID opens the option list of that command; NO_CREATE opens the
 * screen for the caller's request without starting a listening session of its own. The screen
 * closes when it is left, unless supressPauseFinish is set (another app was opened for the
 * command).
 */
public class Activity_VoiceGuide extends ActivityEx implements InteractionListener, VoiceHelper_Events, View.OnClickListener {
    /**
     * Intent extra keys read only in onCreate; the number under EXTRA_OPTION_ID becomes the
     * selected entry of an option list opened with an empty options string.
     */
    public static final String EXTRA_OPTIONS = "OPTIONS";
    public static final String EXTRA_OPTION_ID = "OPTION_ID";
    public static final String EXTRA_NO_CREATE = "NO_CREATE";
    /**
     * Matched in onRequestPermissionsResult to restart listening after the record permission is
     * granted.
     */
    private static final int REQ_RECORD_PERMISSION = 9901;

    /**
     * Set by startVoiceEx before the permission dialog and by startAnActivity when the old screen
     * is kept. It is cleared again in onResume, and onPause reads it.
     */
    public boolean supressPauseFinish = false;
    public LinearLayout llCurrentCommandActions;
    public EditText edListen;

    private VoiceHelper mVoiceHelper;
    private SpeechProgressView spvSpeechProgress;
    private TextView tvVoiceStatus, tvVoiceModule, tvVoiceCommand;
    private ImageButton btnVoiceStart, btnVoiceSend;
    /**
     * The fragment last put in flVoiceContent by showFragment, or null after removeFragment;
     * onClick, onBackPressed and onActivityResult forward to it.
     */
    private FragmentEx mFragment = null;
    /**
     * True from showRunning paths (runCommand, startVoiceEx, the runCommandWith* handlers,
     * cancelCommand) until stopVoice, onDone or onError. It decides whether btnVoiceStart stops or
     * starts, and which text the INIT state shows.
     */
    private boolean mRunning = false;
    private DBHelper mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_voice_guide);

        llCurrentCommandActions = findViewById(R.id.llCurrentCommandActions);
        edListen = findViewById(R.id.edListen);
        spvSpeechProgress = findViewById(R.id.spvSpeechProgress);
        tvVoiceStatus = findViewById(R.id.tvVoiceStatus);
        tvVoiceModule = findViewById(R.id.tvVoiceModule);
        tvVoiceCommand = findViewById(R.id.tvVoiceCommand);
        btnVoiceStart = findViewById(R.id.btnVoiceStart);
        btnVoiceSend = findViewById(R.id.btnVoiceSend);

        btnVoiceStart.setOnClickListener(this);
        btnVoiceSend.setOnClickListener(this);
        findViewById(R.id.btnCommandStop).setOnClickListener(this);
        findViewById(R.id.btnCommandRepeat).setOnClickListener(this);
        findViewById(R.id.btnCommandContinue).setOnClickListener(this);
        // The confirmation row starts hidden; clearOutput and showIdle hide it again.
        llCurrentCommandActions.setVisibility(View.GONE);
        edListen.setOnEditorActionListener((v, actionId, event) -> {
            // Send or Done from the soft keyboard, or the key-down of a hardware Enter, runs the
            // text. The matching key-up returns false, so one Enter press runs the command once.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                runTypedCommand();
                return true;
            }
            return false;
        });

        // The database is read only by onCommandFinish, to name the module of a finished command.
        mDB = new DBHelper(this);
        mVoiceHelper = new VoiceHelper(this, spvSpeechProgress, this);
        showIdle(getString(R.string.msg_voice_guide_idle));

        Intent intent = getIntent();
        String command = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The extras are checked in order: a command text wins over OPTIONS, and NO_CREATE only
        // matters when neither is given; with none of them a listening session starts.
        if (!TextUtils.isEmpty(command)) {
            // The command is also put in the edit box, so it can be changed and sent again.
            edListen.setText(command);
            runCommand(command);
        } else if (intent.getBooleanExtra(EXTRA_OPTIONS, false)) {
            onCommandOptions("", intent.getIntExtra(EXTRA_OPTION_ID, 0));
        } else if (!intent.getBooleanExtra(EXTRA_NO_CREATE, false)) {
            startVoiceEx(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from an app opened for a command: leaving again closes the screen.
        supressPauseFinish = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A rotation also pauses the screen; isChangingConfigurations keeps that from closing it.
        if (!supressPauseFinish && !isChangingConfigurations()) {
            stopVoice();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Failures are only logged, so super.onDestroy still runs.
        try {
            mVoiceHelper.stop();
            SpeechAndVoice.stop();
        } catch (Exception e) {
            Log.e("VoiceGuide.onDestroy", e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A fragment that steps back inside itself (the option lists) keeps the screen open.
        if (mFragment != null && !mFragment.onBackPressed()) return;
        // Listening stops before the screen goes, so the helper does not keep the microphone.
        stopVoice();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.btnVoiceStart) {
                if (mRunning) stopVoice();
                else startVoiceEx(true);
            } else if (id == R.id.btnVoiceSend) {
                runTypedCommand();
            } else if (id == R.id.btnCommandStop) {
                // Hands null to the same helper call cancelCommand uses to drop a command and ask
                // for a new one.
                mVoiceHelper.stopAndStartCommand(null);
            } else if (id == R.id.btnCommandRepeat) {
                // Restarts the command in progress; Continue confirms it.
                mVoiceHelper.restartCurrentCommand(true);
            } else if (id == R.id.btnCommandContinue) {
                mVoiceHelper.confirmCurrentCommand();
            } else if (mFragment != null) {
                // The fragments' buttons name "onClick" in their layouts, which reaches the
                // activity; the fragment shown handles them.
                mFragment.onClick(v);
            }
        } catch (Exception e) {
            // Any exception from a button handler is logged, so a click never ends the screen.
            Log.e("VoiceGuide.onClick", e.toString());
        }
    }

    private void runTypedCommand() {
        // Surrounding spaces are dropped, so "  call home " runs as "call home" and a text of only
        // spaces does nothing.
        String command = edListen.getText().toString().trim();
        if (command.isEmpty()) return;
        hideFocus(edListen);
        runCommand(command);
    }

    /**
     * Runs a typed command as if it had been heard. A reply to a pending confirmation is taken as
     * that reply.
     */
    public void runCommand(String command) {
        try {
            // The speech library is stopped first so the typed text is not mixed with a session
            // still going.
            SpeechAndVoice.stop();
            // The helper's flags are reset as for a new command. runCommandWithContact and
            // runCommandWithPhoneMode reset only aborted and stoped, and runWithModule resets none
            // of them.
            mVoiceHelper.aborted = false;
            mVoiceHelper.stoped = false;
            mVoiceHelper.avoidOnError = false;
            mVoiceHelper.started = true;
            mRunning = true;
            showRunning();
            tvVoiceCommand.setText(command);
            mVoiceHelper.nextProcess(command);
        } catch (Exception e) {
            Log.e("VoiceGuide.runCommand", e.toString());
        }
    }

    //region InteractionListener
    @Override
    public void stopVoice() {
        try {
            // Passing null to showIdle leaves the status text as it is.
            if (mVoiceHelper != null) mVoiceHelper.stop();
        } catch (Exception e) {
            Log.e("VoiceGuide.stopVoice", e.toString());
        }
        mRunning = false;
        showIdle(null);
    }

    /**
     * With retry a new listening turn starts now (a new session when none runs). Without it the
     * screen only shows the running state, as the caller's prompt starts listening when it ends.
     */
    @Override
    public void startVoiceEx(boolean retry) {
        if (!mVoiceHelper.enabled()) {
            // The permission dialog pauses the screen, which must not close it.
            supressPauseFinish = true;
            // On a grant, onRequestPermissionsResult calls startVoiceEx(true) again; on a denial
            // nothing restarts.
            ActivityCompat.requestPermissions(this, PermissionManager.PERMISSION_RECORD, REQ_RECORD_PERMISSION);
            return;
        }
        mRunning = true;
        showRunning();
        if (retry) mVoiceHelper.resume();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public VoiceHelper getVoiceHelper() {
        return mVoiceHelper;
    }

    @Override
    public void startAnActivity(Intent intent, int requestCode, boolean closeOld) {
        try {
            // Listening stops before the other screen opens.
            stopVoice();
            // The flag must be set before startActivityForResult, because the new screen pauses
            // this one. With closeOld false the screen survives that pause, so the result reaches
            // onActivityResult and the fragment; with closeOld true it finishes right after
            // starting the other one.
            supressPauseFinish = !closeOld;
            startActivityForResult(intent, requestCode);
            if (closeOld) finish();
        } catch (Exception e) {
            Log.e("VoiceGuide.startAnActivity", e.toString());
        }
    }

    @Override
    public Activity_VoiceGuide getActivity() {
        return this;
    }

    /**
     * Confirm from the event form: the helper gets the name and date and saves the event. An
     * empty name (cancel) drops the command.
     */
    @Override
    public void runCommandWithMyLog(int moduleId, String name_type, Date time) {
        if (TextUtils.isEmpty(name_type)) {
            mVoiceHelper.mVoiceHelperMyLog.mName = "";
            mVoiceHelper.mVoiceHelperMyLog.mTime = null;
            cancelCommand();
            return;
        }
        mVoiceHelper.mVoiceHelperMyLog.mName = name_type;
        mVoiceHelper.mVoiceHelperMyLog.mTime = time;
        // The form's name and time are stored on the helper first, then the module runs through
        // runWithModule.
        runWithModule(moduleId);
    }

    /**
     * A contact picked from the list answers the call or message command in progress.
     */
    @Override
    public void runCommandWithContact(String contact_name, String number) {
        try {
            stopVoice();
            ContentValues cv = new ContentValues();
            // One number entry in the helper's list form: DISPLAY_NAME trimmed (null becomes ""),
            // NUMBER as given and CONTACT_ID "0". The extracted list is emptied and
            // mAvoidContactProcessing set before the helper processes it.
            cv.put("DISPLAY_NAME", contact_name == null ? "" : contact_name.trim());
            cv.put("NUMBER", number);
            cv.put("CONTACT_ID", "0");
            mVoiceHelper.mNumbersList = new ArrayList<>();
            mVoiceHelper.mNumbersList.add(cv);
            mVoiceHelper.mNumbersListExtracted = new ArrayList<>();
            mVoiceHelper.mAvoidContactProcessing = true;

            prepareSynthesisData();
            // The spoken text becomes the name, or the number when the name is empty: a null name
            // with "555 0100" gives "555 0100".
            String text = TextUtils.isEmpty(cv.getAsString("DISPLAY_NAME")) ? number : cv.getAsString("DISPLAY_NAME");
            mVoiceHelper.mSynthesisData.mProcessedText = text;
            mVoiceHelper.mSynthesisData.mTextOnlyText = text;
            // The module is copied from the previous command when that one had a module.
            // Otherwise, only when the current data has none, CommandResult(50, 1) is used.
            if (mVoiceHelper.mLastSynthesisData != null && mVoiceHelper.mLastSynthesisData.moduleFound())
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
            else if (!mVoiceHelper.mSynthesisData.moduleFound())
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(50, 1);
            mVoiceHelper.aborted = false;
            mVoiceHelper.stoped = false;
            mRunning = true;
            showRunning();
            // processCommand runs from the data set above, not through nextProcess as runCommand
            // does.
            mVoiceHelper.processCommand();
        } catch (Exception e) {
            Log.e("VoiceGuide.runCommandWithContact", e.toString());
        }
    }

    /**
     * Closing the recent events list ends that command; any other text is run as a command.
     */
    @Override
    public void runCommandWithEvent(String event_name) {
        if (TextUtils.isEmpty(event_name)) {
            // The helper's recent-events step is marked finished before the command is dropped.
            mVoiceHelper.mVoiceHelperRecentEvents.isProcessing = false;
            cancelCommand();
        } else {
            runCommand(event_name);
        }
    }

    /**
     * A phone mode picked from the list answers the phone mode command as if its name were said.
     */
    @Override
    public void runCommandWithPhoneMode(int phoneModeId, String phoneModeName) {
        try {
            stopVoice();
            prepareSynthesisData();
            // The module is fixed to CommandResult(18000, 0), and the mode name fills the
            // original, processed and text-only texts, as a spoken name would.
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(18000, 0);
            mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString = phoneModeName;
            mVoiceHelper.mSynthesisData.mProcessedText = phoneModeName;
            mVoiceHelper.mSynthesisData.mTextOnlyText = phoneModeName;
            // When no earlier command data exists, the result of copy() becomes it, so
            // mLastSynthesisData is not null when processCommand runs.
            if (mVoiceHelper.mLastSynthesisData == null)
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
            mVoiceHelper.aborted = false;
            mVoiceHelper.stoped = false;
            mRunning = true;
            showRunning();
            mVoiceHelper.processCommand();
        } catch (Exception e) {
            Log.e("VoiceGuide.runCommandWithPhoneMode", e.toString());
        }
    }

    /**
     * Confirm from the reminder form saves the reminder (quick reminder for 120); an empty name
     * (cancel, manual entry) drops the command.
     */
    @Override
    public void runCommandWithReminder(int moduleId, String name, Date date, String note) {
        // A missing date also counts as cancel, even with a name.
        if (TextUtils.isEmpty(name) || date == null) {
            mVoiceHelper.mVoiceHelperReminder.reset();
            cancelCommand();
            return;
        }
        mVoiceHelper.mVoiceHelperReminder.mName = name;
        mVoiceHelper.mVoiceHelperReminder.mTime = date;
        // A null note is stored as "".
        mVoiceHelper.mVoiceHelperReminder.mNarration = note == null ? "" : note;
        runWithModule(moduleId);
    }
    //endregion

    private void prepareSynthesisData() {
        // An existing SynthesisData is reused, so every field not set by the caller keeps its
        // value from the earlier command.
        if (mVoiceHelper.mSynthesisData == null) mVoiceHelper.mSynthesisData = new SynthesisData();
    }

    /**
     * Runs the confirmed command of the given module at once.
     */
    private void runWithModule(int moduleId) {
        // The module ID becomes CommandResult(moduleId, 1), e.g. 120 from the reminder form gives
        // CommandResult(120, 1). processCommandAfter(true) then runs it without a new recognition
        // step.
        try {
            stopVoice();
            prepareSynthesisData();
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(moduleId, 1);
            mRunning = true;
            showRunning();
            mVoiceHelper.processCommandAfter(true);
        } catch (Exception e) {
            Log.e("VoiceGuide.runWithModule", e.toString());
        }
    }

    /**
     * Drops the command in progress, clears the screen and asks for a new one.
     */
    private void cancelCommand() {
        // clearOutput(true) also removes the list or form. The running state is shown because
        // stopAndStartCommand begins a new command rather than ending the session.
        try {
            clearOutput(true);
            mRunning = true;
            showRunning();
            mVoiceHelper.stopAndStartCommand(null);
        } catch (Exception e) {
            Log.e("VoiceGuide.cancelCommand", e.toString());
        }
    }

    //region VoiceHelper_Events
    @Override
    public void onCommandFinish(CmdClasses.CommandResult mainLogResult, String text) {
        try {
            String module = "";
            // The module name is looked up by command ID. A null result, ID 0 or a missing row
            // leaves it empty, and the module line is then hidden.
            if (mainLogResult != null && mainLogResult.mCommandID != 0) {
                Table_VoiceCommands command = Table_VoiceCommands.get(mDB, mainLogResult.mCommandID);
                if (command != null) module = command.getField(Table_VoiceCommands.FIELD_COMMAND_NAME);
            }
            tvVoiceModule.setText(module);
            tvVoiceModule.setVisibility(module.isEmpty() ? View.GONE : View.VISIBLE);
            tvVoiceCommand.setText(text == null ? "" : text);
        } catch (Exception e) {
            Log.e("VoiceGuide.onCommandFinish", e.toString());
        }
    }

    @Override
    public void onCommandApps(CmdClasses.CommandResult commandResult, String appNames) {
        // Here and in the two handlers below, a null command result is passed on as command ID 0.
        showFragment(FragmentApps.newInstance(commandResult == null ? 0 : commandResult.mCommandID, appNames));
    }

    @Override
    public void onCommandFetch(CmdClasses.CommandResult mainCommandResult, int subID, String leftOverString) {
        showFragment(FragmentFetch.newInstance(mainCommandResult == null ? 0 : mainCommandResult.mCommandID, subID, leftOverString));
    }

    @Override
    public void onCommandRecentEvent(CmdClasses.CommandResult commandResult, Date date) {
        showFragment(FragmentRecentEvents.newInstance(commandResult == null ? 0 : commandResult.mCommandID, date));
    }

    /**
     * The session ended without a command (too many tries); the screen stays open.
     */
    @Override
    public void onDone() {
        // The helper is not stopped here, unlike stopVoice; only the idle state and text are
        // shown.
        mRunning = false;
        showIdle(getString(R.string.msg_voice_guide_idle));
    }

    /**
     * The command ran: the screen closes.
     */
    @Override
    public void onFinish() {
        stopVoice();
        // The launching intent is returned with RESULT_OK before the screen closes.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onCommandOptions(String options, int selected) {
        showFragment(FragmentOptions.newInstance(options == null ? "" : options, selected));
    }

    @Override
    public void onCommandOptionsList(CmdClasses.CommandResult commandResult) {
        showFragment(FragmentPhoneModeOptions.newInstance(""));
    }

    /**
     * Null or a list holding only the leading placeholder removes the contact list.
     */
    @Override
    public void onCommandContacts(ArrayList<ContentValues> contactList) {
        // A list of one entry is treated as holding only the placeholder. The contact list is
        // removed only when it is the fragment shown; any other list or form stays.
        if (contactList == null || contactList.size() <= 1) {
            if (mFragment instanceof FragmentContacts) removeFragment();
            return;
        }
        // The list is opened filtered by the processed text of the current command, or "" when
        // there is none.
        String search = mVoiceHelper.mSynthesisData == null ? "" : mVoiceHelper.mSynthesisData.mProcessedText;
        showFragment(FragmentContacts.newInstance(search, contactList));
    }

    @Override
    public FragmentRecentEvents onCommandGetRecentEventFragment() {
        // Null when no fragment or a different one is shown.
        return mFragment instanceof FragmentRecentEvents ? (FragmentRecentEvents) mFragment : null;
    }

    /**
     * Clears the recognised text, and with removeFragment also the list or form shown.
     */
    @Override
    public void clearOutput(boolean removeFragment) {
        try {
            tvVoiceModule.setText("");
            tvVoiceModule.setVisibility(View.GONE);
            tvVoiceCommand.setText("");
            llCurrentCommandActions.setVisibility(View.GONE);
            if (removeFragment) removeFragment();
        } catch (Exception e) {
            Log.e("VoiceGuide.clearOutput", e.toString());
        }
    }

    @Override
    public void onCommandReminder(int moduleID, String name, Date date, boolean isManualCall) {
        // The note is taken from the narration the helper holds for the reminder, not from a
        // parameter.
        showFragment(FragmentReminder.newInstance(moduleID, name, date, mVoiceHelper.mVoiceHelperReminder.mNarration, isManualCall));
    }

    @Override
    public void onCommandMyLog(int moduleID, String name, Date date, boolean isManualCall) {
        showFragment(FragmentMyLogs.newInstance(moduleID, name, date, isManualCall));
    }

    @Override
    public void onError(String message) {
        // A null message keeps the old status text, as showIdle only writes a non-null one.
        mRunning = false;
        showIdle(message);
    }

    @Override
    public void onStateChange(int state, String message) {
        try {
            switch (state) {
                case VoiceHelper.SpeechState_INIT:
                    // Before listening starts, "wait" shows while a command runs and the idle text
                    // otherwise.
                    tvVoiceStatus.setText(mRunning ? R.string.msg_voice_guide_wait : R.string.msg_voice_guide_idle);
                    break;
                case VoiceHelper.SpeechState_READY:
                    tvVoiceStatus.setText(R.string.msg_voice_guide_listening);
                    break;
                // Partial and final results both overwrite the command text, so it is replaced as
                // more is heard; other states change nothing.
                case VoiceHelper.SpeechState_PARTIAL_RESULTS:
                case VoiceHelper.SpeechState_RESULTS:
                    tvVoiceCommand.setText(message == null ? "" : message.trim());
                    break;
            }
        } catch (Exception e) {
            Log.e("VoiceGuide.onStateChange", e.toString());
        }
    }
    //endregion

    private void showFragment(FragmentEx fragment) {
        try {
            mFragment = fragment;
            // replace leaves one fragment in flVoiceContent. The commit runs at once, so the
            // container matches mFragment on return, and it is allowed after the state is saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flVoiceContent, fragment)
                    .commitNowAllowingStateLoss();
        } catch (Exception e) {
            Log.e("VoiceGuide.showFragment", e.toString());
        }
    }

    private void removeFragment() {
        try {
            // The fragment is found in the container, not through mFragment; mFragment is cleared
            // even when the removal fails.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.flVoiceContent);
            if (current != null)
                getSupportFragmentManager().beginTransaction().remove(current).commitNowAllowingStateLoss();
        } catch (Exception e) {
            Log.e("VoiceGuide.removeFragment", e.toString());
        }
        mFragment = null;
    }

    private void showRunning() {
        spvSpeechProgress.setVisibility(View.VISIBLE);
        // The start button shows a stop icon while running; showIdle puts the voice icon back.
        btnVoiceStart.setImageResource(R.drawable.aar_ic_stop);
        tvVoiceStatus.setText(R.string.msg_voice_guide_wait);
    }

    private void showIdle(String status) {
        try {
            spvSpeechProgress.setVisibility(View.INVISIBLE);
            btnVoiceStart.setImageResource(R.drawable.__bottombar_voice);
            llCurrentCommandActions.setVisibility(View.GONE);
            if (status != null) tvVoiceStatus.setText(status);
        } catch (Exception e) {
            Log.e("VoiceGuide.showIdle", e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        // Only the first result is checked, as one permission set is asked for.
        if (reqCode == REQ_RECORD_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceEx(true);
        }
    }

    /**
     * Results of the screens opened by the fragments go back to the fragment shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the fragment shown, which opened the other screen; with no fragment
        // it is dropped.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (mFragment != null) mFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e("VoiceGuide.onActivityResult", e.toString());
        }
    }
}
