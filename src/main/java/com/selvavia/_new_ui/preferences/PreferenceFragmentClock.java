/*
 * Settings screen for the speaking clock. It inflates the preference XML, registers itself as
 * click listener on every preference and as change listener on all but SPEECH_SETTINGS, and keeps
 * summaries in step with stored values through refreshValues. Changes are written to the Settings
 * store (times and tone also to Pref), and those that affect scheduling clear SPEAK_NEXT_TIME and
 * reschedule through Alarm_Receiver.setAlarmClock. Start time, end time and tone are chosen in
 * dialogs opened from onPreferenceClick, and each dialog callback refreshes the summaries itself.
 */
package main.java.com.selvavia._new_ui.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.speaking_clock.SpeakingClock;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentClock extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Created lazily on the first tone preview and reused afterwards, being stopped before each
     * later preview.
     */
    SpeakingClock mSpeakingClock;
    Settings mSettings;
    /**
     * Shared between the tone dialog's selection callback and its OK button; refreshValues also
     * overwrites it from Pref. Indices 0 to 5 are tones and 6 means no tone.
     */
    int mRingtoneIndex = 0;
    private SwitchPreference spCLOCK_SPEAK, spCLOCK_SPEAK_NAME;
    private Preference pCLOCK_SPEAK_FROM, pCLOCK_SPEAK_TO, pCLOCK_RINGTONE, pSPEECH_SETTINGS;
    private ListPreference lpCLOCK_SPEAK_INTERVAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the findPreference lookups below, and the casts rely
        // on the XML declaring matching types.
        addPreferencesFromResource(R.xml.pref_clock);
        setHasOptionsMenu(true);
        mSettings = new Settings(getActivity(), ActivityEx.Db);
        spCLOCK_SPEAK = (SwitchPreference) findPreference("CLOCK_SPEAK");
        spCLOCK_SPEAK_NAME = (SwitchPreference) findPreference("CLOCK_SPEAK_NAME");
        pCLOCK_SPEAK_FROM = findPreference("CLOCK_SPEAK_FROM");
        pCLOCK_SPEAK_TO = findPreference("CLOCK_SPEAK_TO");
        lpCLOCK_SPEAK_INTERVAL = (ListPreference) findPreference("CLOCK_SPEAK_INTERVAL");
        pCLOCK_RINGTONE = findPreference("CLOCK_RINGTONE");
        pSPEECH_SETTINGS = findPreference("SPEECH_SETTINGS");
        spCLOCK_SPEAK.setOnPreferenceClickListener(this);
        spCLOCK_SPEAK.setOnPreferenceChangeListener(this);
        spCLOCK_SPEAK_NAME.setOnPreferenceClickListener(this);
        spCLOCK_SPEAK_NAME.setOnPreferenceChangeListener(this);
        pCLOCK_SPEAK_FROM.setOnPreferenceClickListener(this);
        pCLOCK_SPEAK_FROM.setOnPreferenceChangeListener(this);
        pCLOCK_SPEAK_TO.setOnPreferenceClickListener(this);
        pCLOCK_SPEAK_TO.setOnPreferenceChangeListener(this);
        lpCLOCK_SPEAK_INTERVAL.setOnPreferenceClickListener(this);
        lpCLOCK_SPEAK_INTERVAL.setOnPreferenceChangeListener(this);
        pCLOCK_RINGTONE.setOnPreferenceChangeListener(this);
        pCLOCK_RINGTONE.setOnPreferenceClickListener(this);
        pSPEECH_SETTINGS.setOnPreferenceClickListener(this);
        // Run last so the summaries show stored values the first time the screen appears.
        refreshValues();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey().toString();
        switch (key) {
            case "CLOCK_SPEAK": {
                // Turning speech on or off clears SPEAK_NEXT_TIME and reschedules with the
                // application context; the name switch and tone do neither here.
                Pref.init(getActivity()).setString("SPEAK_NEXT_TIME", "");
                mSettings.setSetting("CLOCK_SPEAK", String.valueOf(newValue));
                Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
            }
            break;
            case "CLOCK_SPEAK_NAME":
                mSettings.setSetting("CLOCK_SPEAK_NAME", String.valueOf(newValue));
                break;
            case "CLOCK_SPEAK_INTERVAL": {
                Pref.init(getActivity()).setString("SPEAK_NEXT_TIME", "");
                mSettings.setSetting("CLOCK_SPEAK_INTERVAL", String.valueOf(newValue));
                Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
            }
            break;
            case "CLOCK_RINGTONE":
                mSettings.setSetting("CLOCK_RINGTONE", String.valueOf(newValue));
                break;
        }
        // Runs for every key, including ones with no case, rescheduling again with the activity
        // context before summaries are refreshed.
        Alarm_Receiver.setAlarmClock(getActivity(), "onPreferenceChange", null);
        refreshValues();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every key ends in a false return, so the framework's own click handling still runs, for
        // example toggling a switch or opening the interval list.
        String key = preference.getKey();
        switch (key) {
            case "CLOCK_SPEAK_FROM":
                // The picker is seeded from the stored start time, "8:00:00" when unset, shown as
                // local time; the picked local time is converted back with localToTime and written
                // to both Pref and Settings.
                DateUtils.pickTime(null
                        , DateUtils.getLocalTime(mSettings.getSetting("CLOCK_SPEAK_FROM", "8:00:00"))
                        , getActivity()
                        , new DateUtils.AfterPick() {
                            @Override
                            public void picked(String displayTime, String localTime) {
                                Pref.init(getActivity()).setString("CLOCK_SPEAK_FROM", DateUtils.localToTime(localTime));
                                mSettings.setSetting("CLOCK_SPEAK_FROM", DateUtils.localToTime(localTime));
                                Pref.init(getActivity()).setString("SPEAK_NEXT_TIME", "");
                                Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
                                refreshValues();
                            }
                        }
                );
                break;
            case "CLOCK_SPEAK_TO":
                // Same flow as the start time, defaulting to "19:00:00" and writing
                // CLOCK_SPEAK_TO.
                DateUtils.pickTime(null
                        , DateUtils.getLocalTime(mSettings.getSetting("CLOCK_SPEAK_TO", "19:00:00"))
                        , getActivity()
                        , new DateUtils.AfterPick() {
                            @Override
                            public void picked(String displayTime, String localTime) {
                                Pref.init(getActivity()).setString("CLOCK_SPEAK_TO", DateUtils.localToTime(localTime));
                                mSettings.setSetting("CLOCK_SPEAK_TO", DateUtils.localToTime(localTime));
                                Pref.init(getActivity()).setString("SPEAK_NEXT_TIME", "");
                                Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
                                refreshValues();
                            }
                        }
                );
                break;
            case "CLOCK_RINGTONE": {
                // An item's position is the stored tone index: positions 0 to 5 are "Tone 1" to
                // "Tone 6" and position 6 is "No Tone", matching the summary built in
                // refreshValues.
                final String[] items = new String[]{"Tone 1", "Tone 2", "Tone 3", "Tone 4", "Tone 5", "Tone 6", "No Tone"};
                // The current tone is read from Pref rather than Settings; text that does not
                // parse leaves the index at 0, so the first tone is preselected.
                final String toneString = Pref.init(getActivity()).getString("CLOCK_RINGTONE", "0");
                mRingtoneIndex = 0;
                try {
                    mRingtoneIndex = Integer.parseInt(toneString);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(items, mRingtoneIndex, (dialog, which) -> {
                            // Each selection previews at once: for index 6 nothing plays,
                            // otherwise the single SpeakingClock is created or stopped and then
                            // plays the newly chosen tone.
                            mRingtoneIndex = which;
                            if (which < 6) {
                                try {
                                    if (mSpeakingClock == null) {
                                        mSpeakingClock = new SpeakingClock(getActivity());
                                    } else {
                                        mSpeakingClock.stop();
                                    }
                                    mSpeakingClock.speakWithAlarm(true, mRingtoneIndex);
                                } catch (Exception ignore) {
                                    ignore.printStackTrace();
                                }
                            }
                        })
                        .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                            try {
                                // OK saves the last selected index to both stores; Cancel only
                                // closes the dialog, so the stored tone stays unchanged even if a
                                // preview played.
                                Pref.init(getActivity()).setString("CLOCK_RINGTONE", String.valueOf(mRingtoneIndex));
                                mSettings.setSetting("CLOCK_RINGTONE", String.valueOf(mRingtoneIndex));
                                refreshValues();
                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
            break;
            case "SPEECH_SETTINGS": {
                // Opens Preferences showing only the speech-settings fragment, with the header
                // list suppressed.
                Intent intent = new Intent(getActivity(), Preferences.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragmentSpeechSettings.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
            }
            break;
        }
        return false;
    }

    /**
     * Summaries come from Settings, with switches counting as on when unset; only the tone is read
     * from Pref.
     */
    private void refreshValues() {
        spCLOCK_SPEAK.setSummary(Lang.getString(getActivity(), mSettings.getSettingBoolean("CLOCK_SPEAK", true) ? R.string.msg_pref_clock_enabled : R.string.msg_pref_clock_disabled));
        spCLOCK_SPEAK_NAME.setSummary(Lang.getString(getActivity(), mSettings.getSettingBoolean("CLOCK_SPEAK_NAME", true) ? R.string.enabled : R.string.disabled));
        pCLOCK_SPEAK_FROM.setSummary(String.format(Lang.getString(getActivity(), R.string.msg_pref_clock_speak_from_time)
                , DateUtils.getLocalTime(mSettings.getSetting("CLOCK_SPEAK_FROM", "8:00:00"))));
        pCLOCK_SPEAK_TO.setSummary(String.format(Lang.getString(getActivity(), R.string.msg_pref_clock_speak_till_time)
                , DateUtils.getLocalTime(mSettings.getSetting("CLOCK_SPEAK_TO", "19:00:00"))));
        // The interval is in minutes, 60 by default; 15, 30, 60 and 120 get their own labels, and
        // any other value, for example 45, keeps the one-hour label.
        int interval = mSettings.getSettingInt("CLOCK_SPEAK_INTERVAL", 60);
        int resId = R.string.label_every_1hour;
        switch (interval) {
            case 15:
                resId = R.string.label_every_15mins;
                break;
            case 30:
                resId = R.string.label_every_30mins;
                break;
            case 60:
                resId = R.string.label_every_1hour;
                break;
            case 120:
                resId = R.string.label_every_2hours;
                break;
        }
        lpCLOCK_SPEAK_INTERVAL.setSummary(String.format(Lang.getString(getActivity(), R.string.msg_pref_clock_speech_interval_summary), Lang.getString(getActivity(), resId)));
        String toneString = Pref.init(getActivity()).getString("CLOCK_RINGTONE", "0");
        mRingtoneIndex = 0;
        try {
            mRingtoneIndex = Integer.parseInt(toneString);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        // For example, stored "2" shows "Tone 3", and 6 or anything above it shows "No Tone".
        pCLOCK_RINGTONE.setSummary(mRingtoneIndex < 6 ? "Tone " + (mRingtoneIndex + 1) : "No Tone");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the preferences screen and reports the item handled; search opens the quick
        // search with an empty query and then falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(getActivity(), Preferences.class));
                return true;
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(getActivity(), "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Summaries are rebuilt on return from any started activity, such as the speech settings
        // screen, before the superclass handles the result.
        refreshValues();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
