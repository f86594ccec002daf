/*
 * Base for the pluggable listener that VoiceHelper drives: init, start, resumeEx and stop do
 * nothing here and are meant to be overridden, while public flags such as started hold session
 * state that VoiceHelper.onPause reads.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.helpers;

import android.widget.TextView;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;

import net.gotev.speech.ui.SpeechProgressView;

public class _VoiceHelper {
    public int mSorryCount = 0;
    public boolean errorFound = false;
    public boolean aborted = false;
    public boolean started = false;
    public boolean stoped = false;
    public boolean avoidOnError = false;

    public void init(VoiceHelper alertHelper, ActivityEx activity, SpeechProgressView progress, TextView textView, NotificationAlert notificationAlert) {
    }

    public void start() {
    }

    public void resumeEx() {
    }

    public void stop() {
    }
}
