/*
 * Shows and edits the reminder, quick-reminder and battery-alert settings, and opens the speech
 * settings screen. onCreate loads pref_reminder, looks up sixteen preferences and makes this
 * fragment their listener; every one except the speech entry gets both a change and a click
 * listener. Changes are stored through Settings under the preference key, except the
 * missed-duration warning, which only updates its summary. refreshValues rewrites the summaries of
 * the two durations and the three ringtones and sets none for the switches or the seek bar.
 */
package main.java.com.selvavia._new_ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.libraries.SeekBarPreference;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentReminder extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private EditTextPreference epSNOOZE_DURATION;
	private EditTextPreference epMISSED_DURATION_WARNING;
	private RingtonePreference rpREMINDER_RINGTONE;
	
	private SwitchPreference spREMINDER_POPUP;
	private SwitchPreference spREMINDER_VIBRATE;
	private SwitchPreference spREMINDER_SPEAK;
	private SwitchPreference spREMINDER_VOICE_COMMAND;

	private RingtonePreference rpQREMINDER_RINGTONE;
	private SwitchPreference spQREMINDER_VIBRATE;
	private SwitchPreference spQREMINDER_MISSEDCALLS;

	private SwitchPreference spBATTERY_ALERT;
	private RingtonePreference rpBATTERY_RINGTONE;
	private SwitchPreference spBATTERY_VIBRATE;
	private SwitchPreference spBATTERY_SPEAK;
	private SeekBarPreference sbpBATTERY_ALERT_PER;

	/**
	 * Only opens another screen: it has a click listener but no change listener, and it stores
	 * nothing.
	 */
	private Preference pSPEECH_SETTINGS;
	
	/**
	 * Created in onCreate before any preference is looked up or refreshed.
	 */
	Settings mSettings;
	
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_reminder);
		setHasOptionsMenu(true);
		
    	mSettings = new Settings(getActivity(), ActivityEx.Db); 
		
		// Every key must exist in pref_reminder, or findPreference returns null and the listener
		// calls that follow throw.
		epSNOOZE_DURATION = (EditTextPreference) findPreference("SNOOZE_DURATION");
		epSNOOZE_DURATION.setOnPreferenceClickListener(this);
		epSNOOZE_DURATION.setOnPreferenceChangeListener(this);

		epMISSED_DURATION_WARNING = (EditTextPreference) findPreference("MISSED_DURATION_WARNING");
		epMISSED_DURATION_WARNING.setOnPreferenceClickListener(this);
		epMISSED_DURATION_WARNING.setOnPreferenceChangeListener(this);

		rpREMINDER_RINGTONE = (RingtonePreference) findPreference("REMINDER_RINGTONE");
		rpREMINDER_RINGTONE.setOnPreferenceClickListener(this);
		rpREMINDER_RINGTONE.setOnPreferenceChangeListener(this);

		spREMINDER_POPUP = (SwitchPreference) findPreference("REMINDER_POPUP");
		spREMINDER_POPUP.setOnPreferenceClickListener(this);
		spREMINDER_POPUP.setOnPreferenceChangeListener(this);

		spREMINDER_VIBRATE = (SwitchPreference) findPreference("REMINDER_VIBRATE");
		spREMINDER_VIBRATE.setOnPreferenceClickListener(this);
		spREMINDER_VIBRATE.setOnPreferenceChangeListener(this);

		spREMINDER_SPEAK = (SwitchPreference) findPreference("REMINDER_SPEAK");
		spREMINDER_SPEAK.setOnPreferenceClickListener(this);
		spREMINDER_SPEAK.setOnPreferenceChangeListener(this);

		spREMINDER_VOICE_COMMAND = (SwitchPreference) findPreference("REMINDER_VOICE_COMMAND");
		spREMINDER_VOICE_COMMAND.setOnPreferenceClickListener(this);
		spREMINDER_VOICE_COMMAND.setOnPreferenceChangeListener(this);

		rpQREMINDER_RINGTONE = (RingtonePreference) findPreference("QREMINDER_RINGTONE");
		rpQREMINDER_RINGTONE.setOnPreferenceClickListener(this);
		rpQREMINDER_RINGTONE.setOnPreferenceChangeListener(this);

		spQREMINDER_VIBRATE = (SwitchPreference) findPreference("QREMINDER_VIBRATE");
		spQREMINDER_VIBRATE.setOnPreferenceClickListener(this);
		spQREMINDER_VIBRATE.setOnPreferenceChangeListener(this);

		spQREMINDER_MISSEDCALLS = (SwitchPreference) findPreference("QREMINDER_MISSEDCALLS");
		spQREMINDER_MISSEDCALLS.setOnPreferenceClickListener(this);
		spQREMINDER_MISSEDCALLS.setOnPreferenceChangeListener(this);

		spBATTERY_ALERT = (SwitchPreference) findPreference("BATTERY_ALERT");
		spBATTERY_ALERT.setOnPreferenceClickListener(this);
		spBATTERY_ALERT.setOnPreferenceChangeListener(this);

		rpBATTERY_RINGTONE = (RingtonePreference) findPreference("BATTERY_RINGTONE");
		rpBATTERY_RINGTONE.setOnPreferenceClickListener(this);
		rpBATTERY_RINGTONE.setOnPreferenceChangeListener(this);

		spBATTERY_VIBRATE = (SwitchPreference) findPreference("BATTERY_VIBRATE");
		spBATTERY_VIBRATE.setOnPreferenceClickListener(this);
		spBATTERY_VIBRATE.setOnPreferenceChangeListener(this);

		spBATTERY_SPEAK = (SwitchPreference) findPreference("BATTERY_SPEAK");
		spBATTERY_SPEAK.setOnPreferenceClickListener(this);
		spBATTERY_SPEAK.setOnPreferenceChangeListener(this);

		sbpBATTERY_ALERT_PER = (SeekBarPreference) findPreference("BATTERY_ALERT_PER");
		sbpBATTERY_ALERT_PER.setOnPreferenceClickListener(this);
		sbpBATTERY_ALERT_PER.setOnPreferenceChangeListener(this);

		pSPEECH_SETTINGS = findPreference("SPEECH_SETTINGS");
		pSPEECH_SETTINGS.setOnPreferenceClickListener(this);
		
		refreshValues();
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// This value is kept in the default shared preferences by the preference itself
		if (preference.getKey().equals("MISSED_DURATION_WARNING")) {
			// The change listener runs before the preference saves the value, so the summary is
			// built from newValue, since reading it back now would give the old one; returning
			// early skips Settings and refreshValues for this key.
			epMISSED_DURATION_WARNING.setSummary(String.format(Lang.getString(getActivity(), R.string.msg_pref_reminder_dflt_snooze_summary), newValue));
			return true;
		}
		
		// Every other key, switches and the seek bar included, is stored under its own key as
		// text, so a switch turned on stores "true".
		mSettings.setSetting(preference.getKey(), String.valueOf(newValue));
		refreshValues();
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the speech entry has a click action; every other key falls to default and does
		// nothing here.
		switch (preference.getKey()) {
			case "SPEECH_SETTINGS":
				// EXTRA_SHOW_FRAGMENT makes the Preferences activity open
				// PreferenceFragmentSpeechSettings directly, and EXTRA_NO_HEADERS hides its header
				// list.
				Intent intent = new Intent(getActivity(), Preferences.class);
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragmentSpeechSettings.class.getName());
				intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
				startActivity(intent);
				break;
				
			default:
				break;
		
		}
		
		// False is returned even after the speech screen starts, so the preference's own click
		// handling still runs.
		return false;
	}
	
	private void refreshValues() {
		// Both durations use the same format string; with nothing stored, the snooze summary is
		// filled with "10" and the warning summary with "30".
		epSNOOZE_DURATION.setSummary(String.format(Lang.getString(getActivity(), R.string.msg_pref_reminder_dflt_snooze_summary), mSettings.getSetting("SNOOZE_DURATION", "10")));
		// The warning is read from the preferences that Pref opens, not from Settings, which is
		// where the value stays because onPreferenceChange never passes it to Settings.
		epMISSED_DURATION_WARNING.setSummary(String.format(Lang.getString(getActivity(), R.string.msg_pref_reminder_dflt_snooze_summary), Pref.init(getActivity()).getString("MISSED_DURATION_WARNING", "30")));
		// Each ringtone summary is the title Settings returns for that key; the quick-reminder
		// tone is the only one read with 4 as the second argument.
		rpREMINDER_RINGTONE.setSummary(mSettings.getRingtoneTitle("REMINDER_RINGTONE", 5));
		rpQREMINDER_RINGTONE.setSummary(mSettings.getRingtoneTitle("QREMINDER_RINGTONE", 4));
		rpBATTERY_RINGTONE.setSummary(mSettings.getRingtoneTitle("BATTERY_RINGTONE", 5));
	}

	/**
	 * Home starts the Preferences activity and consumes the event; search opens the quick-search
	 * window with an empty query and then passes the item on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				startActivity(new Intent(getActivity(), Preferences.class));
					
				return true;
				
			case R.id.action_search:
				Activity_QuickSearch.showSearchWindow(getActivity(), "");
				break;			
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Summaries are rebuilt first; a ringtone result the base class then passes on reaches
	 * onPreferenceChange, which stores it and refreshes again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshValues();
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
