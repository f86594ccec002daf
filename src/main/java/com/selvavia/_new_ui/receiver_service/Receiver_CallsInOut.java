/*
 * Tracks phone calls through two paths: broadcasts delivered to onReceive, and a
 * PhoneStateListener that is registered on the first broadcast. The broadcast path stores the
 * number, time and direction of the call in static fields and keeps "call active" and "call
 * started" flags in preferences. When the call goes off-hook, it removes recent-call quick
 * reminders for that number. When the call goes idle, it decides whether to open the call reminder
 * activity for a short call or for a call dialled from a reminder. The listener path applies the
 * active phone mode while the phone rings: it mutes the ringer, then either ends the call and
 * queues an optional SMS, or speaks the caller.
 */
package main.java.com.selvavia._new_ui.receiver_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.a4e.overlay.callnotes.CallNotes_Service;
import main.java.com.selvavia._new_ui.activities.common.Activity_Call_Reminder;
import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_phone.Phone_CallLogSearch;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;
import main.java.com.selvavia._new_ui.preferences.Preferences;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;

// Call receiver

public class Receiver_CallsInOut extends BroadcastReceiver {

    /**
     * Number of the current call. The outgoing and ringing broadcasts set it directly; the
     * listener, offhook and idle paths fill it only while it is still empty. It is reset to ""
     * after idle handling.
     */
    public static String _CALL_NUMBER = "";
    /**
     * Time the call was seen as outgoing or ringing. At idle it is used to estimate the call
     * duration when the call log shows no newer entry.
     */
    public static Date _CALL_TIME;
    /**
     * Holds "OUT", "IN", or "" between calls. Offhook and idle broadcasts that find it empty
     * assume "OUT", because no ringing broadcast set it to "IN".
     */
    public static String _CALL_MODE = "";
    /**
     * Newest call log entry at the moment an outgoing call began. At idle its ID is compared with
     * the newest entry to see whether the call has been logged yet.
     */
    public static Phone_CallLogSearch.LastCallLog _LAST_CALL_LOG;

    /**
     * Static so that one listener serves every receiver instance. It is registered only while this
     * field is null.
     */
    public static PhoneCallStateListener mCustomPhoneListener;

    /**
     * Marks a call dialled from a reminder. set records the reminder ID and number, calling checks
     * them at idle, and reset clears them once the reminder window has been started.
     */
    public static class CallFromReminder {
        public static boolean CALLING;
        public static int ID = 0;
        public static String NUMBER = "";

        public static void reset() {
            CALLING = false;
            ID = 0;
            NUMBER = "";
        }

        /**
         * CALLING is true only for a positive record ID, so set(0, number) stores the number
         * without marking a reminder call.
         */
        public static void set(int recordId, String number) {
            CallFromReminder.CALLING = recordId > 0;
            CallFromReminder.ID = recordId;
            CallFromReminder.NUMBER = number;
        }

        /**
         * True only when a reminder call is marked with a positive ID, the stored number equals
         * the formatted call number, and the mode is "OUT" or empty. For example, with ID 5 and a
         * matching number, mode "IN" gives false.
         */
        public static boolean calling(String number, String mode) {
            return !(!CallFromReminder.CALLING || CallFromReminder.ID <= 0 || !CallFromReminder.NUMBER.equals(PhoneNumberCleaner.format(number)))
                    && (TextUtils.equals("OUT", mode) || TextUtils.equals("", mode));
        }
    }

    /**
     * Set at the offhook broadcast and cleared after idle handling. Any preference failure reads
     * as not started.
     */
    public static boolean isCallStarted(Context context) {
        try {
            return Pref.init(context).getBoolean("CALL_STARTED", false);
        } catch (Exception ex) {
            return false;
        }
    }

    public static void setCallStarted(Context context, Boolean val) {
        try {
            Pref.init(context).setBoolean("CALL_STARTED", val);
        } catch (Exception ex) {
        }
    }

    /**
     * The call counts as active if the stored flag is set or the audio mode shows a call. The
     * reminder timer therefore keeps waiting while audio is still in a call, even after the flag
     * has been cleared.
     */
    public static boolean isCallActive(Context context) {
        try {
            boolean settingStatus = Pref.init(context).getBoolean("IS_PHONE_CALL_ACTIVE", false);
            if (settingStatus || isCallActiveAudio(context))
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isCallActiveAudio(Context context) {
        try {
            AudioManager _AudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (_AudioManager == null)
                return false;

            int nMode = _AudioManager.getMode();
            // The ringtone mode is included, so a new call that is ringing also counts as active.
            return (nMode == AudioManager.MODE_IN_CALL
                    || nMode == AudioManager.MODE_IN_COMMUNICATION
                    || nMode == AudioManager.MODE_RINGTONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void setCallActive(Context context, Boolean val) {
        try {
            Pref.init(context).setBoolean("IS_PHONE_CALL_ACTIVE", val);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start Custom listener if required
        try {
            // The field is assigned before listen is called, so if listen throws, registration is
            // not retried on later broadcasts.
            if (mCustomPhoneListener == null) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mCustomPhoneListener = new PhoneCallStateListener(context);
                telephony.listen(mCustomPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception ex) {
            Log.e("Receiver_CallsInOut.StartListener", ex.toString());
        }

        // Process call out/in
        try {
            Log.i("CallsInOut", "Intent: " + intent.toString());
            Log.i("CallsInOut", "Action: " + intent.getAction());

            // With no extras bundle, or with an extra whose value is null, this loop throws. The
            // outer catch then clears the active flag and skips all state handling for this
            // broadcast.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Log.i("CallsInOut.intent", String.format("%s = %s", key, value.toString()));
            }
            Log.i("CallsInOut", "================================================");

            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                Log.i("CallsInOut", "ACTION_NEW_OUTGOING_CALL");

                // take phone number directly from the intent passed...
                _CALL_NUMBER = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                _CALL_TIME = DateUtils.getDateTime();
                _CALL_MODE = "OUT";
                // Taken before the new outgoing call appears in the log, for the later comparison
                // in showCallReminderIfRequiredEx.
                _LAST_CALL_LOG = Phone_CallLogSearch.getLastCalledLog(context);
                showAlertWindow(context);

                Log.i("CallsInOut", "intent has EXTRA_PHONE_NUMBER: " + _CALL_NUMBER);
            } else {
                // Every broadcast other than a new outgoing call is read as a phone state change
                // through its state extra.
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    Log.i("CallsInOut", "CALL_STATE_RINGING");

                    setCallActive(context, true);

                    // extract incoming phone number...
                    _CALL_NUMBER = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    _CALL_TIME = DateUtils.getDateTime();
                    _CALL_MODE = "IN";
                    showAlertWindow(context);

                    Log.i("CallsInOut", "intent has incoming_number: " + _CALL_NUMBER);
                } else {
                    // An offhook or idle broadcast with no recorded direction is treated as an
                    // outgoing call.
                    if (TextUtils.isEmpty(_CALL_MODE))
                        _CALL_MODE = "OUT";

                    if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // Keeps the number taken from the outgoing or ringing broadcast, and falls
                        // back to the incoming-number extra only when none was recorded.
                        _CALL_NUMBER = TextUtils.isEmpty(_CALL_NUMBER) && intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ? intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) : _CALL_NUMBER;

                        setCallActive(context, true);
                        setCallStarted(context, true);

                        // Once the call is answered or placed, quick reminders of the recent-call
                        // kind for this number are removed.
                        processQuickReminderCall(context, _CALL_NUMBER, _CALL_MODE);
                    } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        _CALL_NUMBER = TextUtils.isEmpty(_CALL_NUMBER) && intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ? intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) : _CALL_NUMBER;
                        setCallActive(context, false);
                        Log.i("CallsInOut", "CALL_STATE_IDLE");

                        // Runs with the call values before they are cleared below. The timer that
                        // follows receives them as arguments, so clearing the fields does not
                        // affect it.
                        showCallReminderIfRequired(context, _CALL_NUMBER, _CALL_MODE, _CALL_TIME);

                        _CALL_NUMBER = "";
                        _CALL_TIME = null;
                        _CALL_MODE = "";

                        // Cleared only after showCallReminderIfRequired has read it through
                        // isCallStarted.
                        setCallStarted(context, false);
                    } else {
                        setCallActive(context, false);
                    }
                }
            }
        } catch (Exception ex) {
            // Clearing the flag on any failure stops a stale value from keeping isCallActive true.
            setCallActive(context, false);
            Log.e("CallsInOut", "onReceive: error: " + ex.toString(), ex);
        }
    }

    /**
     * Loads every quick reminder and drops those whose note is the recent-call marker and whose
     * formatted number matches the call. It saves only when at least one entry was removed.
     */
    public static void processQuickReminderCall(Context context, String callNumber, String callMode) {
        try {
            // Remove recent calls reminder
            QuickReminders _QuickReminders = new QuickReminders(context);
            boolean bChanged = false;
            _QuickReminders.loadAllReminders();
            for (int i = 0; i < _QuickReminders.alRemindersList.size(); i++) {
                if (_QuickReminders.alRemindersList.get(i).mReminderNote.equals(QuickReminders._QUICK_REMINDER_RECENT_CALL)) {
                    if (PhoneNumberCleaner.format(_QuickReminders.alRemindersList.get(i).mContactNumber).equals(PhoneNumberCleaner.format(callNumber))) {
                        // matching data found, remove from temporary reminder
                        _QuickReminders.alRemindersList.remove(i);
                        // Steps back after a removal so that the element shifted into index i is
                        // checked too. With matches at 2 and 3, removing 2 sets i to 1, and the
                        // loop then checks the former entry 3 at index 2.
                        i--;
                        bChanged = true;
                    }
                }
            }
            if (bChanged)
                _QuickReminders.saveAllReminders();
        } catch (Exception ex) {
            Log.e("processQuickReminderCall", ex.toString());
        }
    }

    public static void showCallReminderIfRequired(final Context context, final String callNumber, final String callMode, final Date callTime) {
        try {
            // Missed-call reminders are on by default when the setting is absent.
            boolean showMissedCalls = Pref.init(context).getBoolean("QREMINDER_MISSEDCALLS", true);
            boolean reminderCall = CallFromReminder.calling(callNumber, callMode);

            // proceed if missed calls setting is enabled ot its from reminder call
            if (!(showMissedCalls || reminderCall)) {
                return;
            }

            // proceed if call is started or reminder call
            if (!(reminderCall || isCallStarted(context))) {
                // Unless the offhook broadcast set the started flag, or this is a reminder call,
                // nothing is shown. An incoming call that only rings and then goes idle stops
                // here.
                return;
            }

            showCallReminderWindow(context, callNumber, callMode, callTime, reminderCall, showMissedCalls);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void showCallReminderWindow(final Context context, final String callNumber, final String callMode, final Date callTime, final boolean reminderCall, final boolean showMissedCalls) {
        // Polls once a second: each 1000 ms countdown, if a call is still active, starts another
        // identical countdown, and its 100 ms ticks do nothing. Once no call is active, a reminder
        // call opens the dismiss window directly, and any other call goes to the missed-call
        // check.
        CountDownTimer cT = new CountDownTimer(1000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (isCallActive(context)) {
                    showCallReminderWindow(context, callNumber, callMode, callTime, reminderCall, showMissedCalls);
                } else {
                    if (reminderCall) {
                        // show dismiss reminder
                        showCallReminderWindow(context, callNumber, callMode, false, true);
                    } else if (showMissedCalls) {
                        // reminderCall is always false here, because the true case is handled just
                        // above.
                        showCallReminderIfRequiredEx(context, callNumber, callMode, callTime, reminderCall);
                    }
                }
            }
        };
        cT.start();
    }

    public static void showCallReminderIfRequiredEx(final Context context, final String callNumber, final String callMode, final Date callTime, final boolean reminderCall) {
        try {
            // The setting is read again because it may have changed while the timer waited.
            boolean showMissedCalls = Pref.init(context).getBoolean("QREMINDER_MISSEDCALLS", true);

            // proceed if missed calls setting is enabled ot its from reminder call
            if (!(showMissedCalls || reminderCall)) {
                return;
            }

            // check call duration
            long callDuration = 0;
            if (showMissedCalls) {
                Phone_CallLogSearch.LastCallLog lastCallLog = Phone_CallLogSearch.getLastCalledLog(context);
                // If either snapshot is missing, or the newest log entry is still the one seen
                // before the call, the duration is estimated. The estimate is the seconds elapsed
                // since callTime plus 5, plus another 10 for outgoing calls. For example, an
                // outgoing call 3 s ago gives 3 + 5 + 10 = 18.
                if (_LAST_CALL_LOG == null || lastCallLog == null || (_LAST_CALL_LOG != null && lastCallLog != null && _LAST_CALL_LOG.mID == lastCallLog.mID)) {
                    callDuration = DateUtils.diffInSecondsAbs(DateUtils.getDateTime(), callTime) + 5 + (("OUT".equals(callMode) ? 10 : 0));
                } else {
                    // Otherwise the duration stored in the new log entry is used.
                    callDuration = lastCallLog.mDuration;
                }
            }

            // A call of 10 seconds or less with a known number opens the missed-call window. For
            // example, an incoming call ending 2 s after ringing gives 2 + 5 = 7. Failing that, a
            // reminder call still gets the dismiss window.
            if (showMissedCalls && callDuration <= 10 && (callNumber != null && callNumber.length() > 0)) {
                showCallReminderWindow(context, callNumber, callMode, true, reminderCall);
            } else if (reminderCall) {
                showCallReminderWindow(context, callNumber, callMode, false, true);
            }
        } catch (Exception ex) {
            Log.e("showCallReminderIfRequired", ex.toString());
        }
    }

    public static void showCallReminderWindow(Context context, String callNumber, String callMode, boolean missedCall, boolean reminderCall) {
        try {
            // Without a positive reminder ID, only a missed-call window is opened.
            if (!missedCall && CallFromReminder.ID <= 0)
                return;

            // Any open reminder window is closed first. NEW_TASK is needed to start an activity
            // from a receiver or timer context, and CLEAR_TOP reuses an existing instance.
            Activity_Call_Reminder.closeWindowIf();

            Intent intent = new Intent(context, Activity_Call_Reminder.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("number", callNumber);
            intent.putExtra("mode", callMode);
            intent.putExtra("missedCall", missedCall);
            intent.putExtra("reminderCall", reminderCall);
            // The ID is read before the reset below, so the activity receives the ID of the
            // reminder that was called.
            intent.putExtra("reminderCallID", CallFromReminder.ID);
            context.startActivity(intent);

            // Reset after the launch so that a later call is not taken for the same reminder call.
            CallFromReminder.reset();

        } catch (Exception ex) {
            Log.e("showCallReminderWindow", ex.toString());
        }
    }

    public static void showAlertWindow(Context context) {
        CallNotes_Service.startNotesServiceIfRequired(context);
    }


    /**
     * Applies the active phone mode to incoming calls. RINGING sets callStarted and
     * mIncomingNumber only when a mode is active, and OFFHOOK for the same number sets
     * callAttended. IDLE sends the auto SMS if the call was never attended, then resets both
     * flags.
     */
    public class PhoneCallStateListener extends PhoneStateListener {
        private TelephonyManager telephonyManager;
        private ITelephony telephonyService;
        private boolean callStarted = false;
        private boolean callAttended = false;
        private String mIncomingNumber = "";
        private Context context;
        /**
         * Opened once a mode applies to the ring, and passed to the SMS queue.
         */
        private SQLiteDatabase Db;
        private AudioManager audioManager;

        public PhoneCallStateListener(Context context) {
            this.context = context;
            this.callStarted = false;
            this.callAttended = false;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                // Expired modes are cancelled on every state change, before the active mode is
                // looked up.
                PhoneModes.cancelExpiredModes(context);

                // extract incoming phone number...
                _CALL_NUMBER = TextUtils.isEmpty(_CALL_NUMBER) && !TextUtils.isEmpty(incomingNumber) ? incomingNumber : _CALL_NUMBER;

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        setCallActive(context, false);

                        // Matching the number ties this idle to the ring recorded in the RINGING
                        // case. Without a mode that is still active at idle, no SMS is sent.
                        if (callStarted && mIncomingNumber.equals(incomingNumber)) {
                            if (!PhoneModes.isPhoneModeActive(context))
                                return;

                            PhoneModes.Record mRecord = PhoneModes.getActiveMode(context);
                            if (mRecord == null) {
                                PhoneModes.cancelExpiredModes(context);
                                return;
                            }

                            Db = ActivityEx.createDb(context);

                            if (!callAttended) {
                                // Auto SMS
                                autoSMSIfRequired(incomingNumber, mRecord.AUTO_SMS, mRecord.SMS_MESSAGE, DateUtils.getDateTime(mRecord.FORCE_TO));
                            }
                        }

                        // The ringer muted during ringing is unmuted one second after every idle.
                        // The offhook case below does the same.
                        unmuteRinger();

                        // reset variables
                        callStarted = false;
                        callAttended = false;
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        setCallActive(context, true);

                        if (callStarted && mIncomingNumber.equals(incomingNumber)) {
                            callAttended = true;
                        }

                        unmuteRinger();
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        setCallActive(context, true);

                        // Without an active mode, the ring is left alone and no ring state is
                        // recorded, so the later IDLE and OFFHOOK checks do not match.
                        if (!PhoneModes.isPhoneModeActive(context)) {
                            return;
                        }

                        PhoneModes.Record mRecord = PhoneModes.getActiveMode(context);
                        if (mRecord == null) {
                            PhoneModes.cancelExpiredModes(context);
                            return;
                        }

                        Db = ActivityEx.createDb(context);

                        // ring
                        callStarted = true;
                        mIncomingNumber = incomingNumber;
                        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        Class<?> telephonyManagerClass;

                        // Reflection fetches the hidden ITelephony service. If that fails,
                        // telephonyService stays null, and the calls that use it throw inside
                        // their own try blocks and are skipped.
                        try {
                            // Get the telephony manager class
                            telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());

                            // Get the getITelephony method
                            Method methodGetITelephony = telephonyManagerClass.getDeclaredMethod("getITelephony");

                            //Ignore that the method is supposed to be private
                            methodGetITelephony.setAccessible(true);

                            //Invoke getITelephony() to get the telephony Service
                            telephonyService = (ITelephony) methodGetITelephony.invoke(telephonyManager);
                        } catch (Exception ex) {
                            telephonyService = null;
                        }

                        // block or silence the call depending on the active mode
                        String block_or_silent = mRecord.BLOCK_OR_SILENT;
                        // A mode with no setting silences the call. Any value other than "B" or
                        // "S" only records the ring, without muting.
                        if (block_or_silent == null) block_or_silent = "S";
                        switch (block_or_silent) {
                            case "B":
                                muteRinger();
                                endCall();

                                // Auto SMS
                                autoSMSIfRequired(incomingNumber, mRecord.AUTO_SMS, mRecord.SMS_MESSAGE, DateUtils.getDateTime(mRecord.FORCE_TO));
                                // Already sent, so the idle state that follows sends no second one.
                                callStarted = false;

                                // Schedules the unmute one second after the call has been ended.
                                unmuteRinger();
                                break;

                            case "S":
                                muteRinger();

                                // Caller
                                speakIfRequired(incomingNumber, mRecord.SPEAK_CALLER);
                                break;
                        }
                        break;
                }
            } catch (Exception ex) {
            }
            super.onCallStateChanged(state, incomingNumber);
        }

        /**
         * Makes three independent attempts, each in its own try so that one failure does not skip
         * the rest. It uses TelecomManager when is28 holds, always mutes the ring stream, and
         * calls ITelephony when is26 does not hold.
         */
        private void muteRinger() {
            // Silence through TelecomManager where supported
            try {
                if (PermissionManager.is28()) {
                    TelecomManager _TelecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    _TelecomManager.silenceRinger();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Mute the ringer
            try {
                // audioManager is set only in the RINGING case. Before any ring it is null, and
                // the call throws into the empty catch.
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            } catch (Exception ex) {
            }
            // Silence through ITelephony on older versions
            try {
                if (!PermissionManager.is26()) {
                    telephonyService.silenceRinger();
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Restores the ring stream 1000 ms later on a timer thread, and ignores any failure.
         */
        private void unmuteRinger() {
            try {
                // A new Timer is created for each unmute and cancelled once its task has run.
                final Timer timer = new Timer();
                TimerTask aTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        try {
                            // Unmute the ringer
                            audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                        } catch (Exception ex) {
                        }
                    }
                };

                timer.schedule(aTask, 1000);
            } catch (Exception ex) {
            }
        }

        /**
         * Ends the call through TelecomManager when is28 holds, and otherwise through the
         * reflected ITelephony. Failures are ignored, which leaves the call ringing muted.
         */
        private void endCall() {
            try {
                if (PermissionManager.is28()) {
                    TelecomManager _TelecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    _TelecomManager.endCall();
                } else {
                    telephonyService.endCall();
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Speaks only when the mode's flag is "T". A contact name that is null, or that equals the
         * number after formatting, is dropped so that the number is not read twice. The speech
         * uses the alarm stream, which the ring-stream mute does not silence.
         */
        private void speakIfRequired(String incomingNumber, String speakCaller) {
            try {
                if (speakCaller == null || !speakCaller.equals("T"))
                    return;

                String name = "";
                try {
                    name = ContactData.getName(context, PhoneNumberCleaner.format(incomingNumber));
                } catch (Exception ex) {
                }

                if (name == null || PhoneNumberCleaner.format(name).equals(PhoneNumberCleaner.format(incomingNumber)))
                    name = "";

                String formattedNumber = PhoneNumberUtils.formatNumber(incomingNumber);

                SpeechAndVoice.initTTSIf(context);
                Preferences.setVoiceSpeedAndVolume(0.5f, 1f);
                Speech.getInstance()
                        .say("Call From " + name + " " + formattedNumber,
                                null,
                                AudioManager.STREAM_ALARM);
            } catch (Exception ex) {
            }
        }

        /**
         * Runs only when the mode's flag is "T". It builds the text from the mode message, the
         * contact name and skipUpto, queues it as an SMS task of type "MODE" with record id 0
         * using this listener's database, and then starts Service_SMS.
         */
        private void autoSMSIfRequired(String incomingNumber, String auto_sms, String sms_message, Date skipUpto) {
            try {
                if (auto_sms == null || !auto_sms.equals("T"))
                    return;

                String contactName = ContactData.getName(context, PhoneNumberCleaner.format(incomingNumber));
                String smsText = PhoneModes.getReplacedMessage(context, sms_message, contactName, skipUpto);

                Reminder.saveSingleMessageToQueue(context,
                        Db,
                        0, // record id
                        "MODE", // task type
                        contactName, // contact name
                        PhoneNumberCleaner.format(incomingNumber), // contact number
                        "", // task category
                        smsText, // task note
                        "SMS", // requested action
                        "SMS", // communication type
                        false
                );

                Intent intent = new Intent(context, Service_SMS.class);
                context.startService(intent);
            } catch (Exception ex) {
            }
        }
    }
}
