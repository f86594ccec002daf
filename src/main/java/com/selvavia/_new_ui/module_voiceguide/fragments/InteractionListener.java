/*
 * Lists the callbacks a host activity gives voice guide fragments: voice control, starting
 * activities, and one result method per command kind. FragmentReminder requires its context to
 * implement it and calls stopVoice and runCommandWithReminder, passing a null date on cancel.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.content.Intent;

import java.util.Date;

import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.module_voiceguide.VoiceHelper;

public interface InteractionListener {
	void stopVoice();
	void startVoiceEx(boolean retry);
	boolean isRunning();
	VoiceHelper getVoiceHelper();
	void startAnActivity(Intent intent, int requestCode, boolean closeOld);
	Activity_VoiceGuide getActivity();
	
	void runCommandWithMyLog(int moduleId, String name_type, Date time);
	void runCommandWithContact(String contact_name, String number);
	void runCommandWithEvent(String event_name);
	void runCommandWithPhoneMode(int phoneModeId, String phoneModeName);
	void runCommandWithReminder(int moduleId, String name, Date date, String note);
}
