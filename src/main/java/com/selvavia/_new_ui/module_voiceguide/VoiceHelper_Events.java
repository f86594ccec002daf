/*
 * Callback contract through which the voice helpers push results to the host screen. The helpers
 * call onCommandFinish with the current main module and the text they settled on, and
 * onCommandFetch with a sub-command ID and leftover text. They call onCommandMyLog with an event
 * name, a date and a manual flag, and onFinish after launching another activity.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.ContentValues;

import com.selvavia.speech.synthesis.CmdClasses;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentRecentEvents;

public interface VoiceHelper_Events {
    // search data finished
    void onCommandFinish(CmdClasses.CommandResult mainLogResult, String text);

    void onCommandApps(CmdClasses.CommandResult commandResult, String appNames);

    void onCommandFetch(CmdClasses.CommandResult mainCommandResult, int subID, String leftOverString);

    void onCommandRecentEvent(CmdClasses.CommandResult commandResult, Date date);

    // command confirmation calls
    void onDone();

    void onFinish();

    // options click
    void onCommandOptions(String options, int selected);

    // option names
    void onCommandOptionsList(CmdClasses.CommandResult commandResult);

    /**
     * Saving an event passes null here, together with onCommandFinish(null, "").
     */
    void onCommandContacts(ArrayList<ContentValues> contactList);

    // show recent events fragment
    FragmentRecentEvents onCommandGetRecentEventFragment();

    void clearOutput(boolean removeFragment);

    void onCommandReminder(int moduleID, String name, Date date, boolean isManualCall);

    void onCommandMyLog(int moduleID, String name, Date date, boolean isManualCall);

    void onError(String message);

    void onStateChange(int state, String message);
}
