/*
 * Builds the speech settings screen from the pref_speech resource, saves every edit into a
 * Settings store, and keeps the clock name's summary in step with the stored value. onCreate
 * registers this fragment as the change and click listener on the name, speed, volume and test
 * entries. Each change goes through onPreferenceChange, which saves the value and then calls
 * refreshValues. The test entry hands off to Preferences.playTestVoice, which reads the shared
 * settings held by the Preferences activity.
 */
package main.java.com.selvavia._new_ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.SeekBarPreference;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

import net.gotev.speech.SpeechAndVoice;

public class PreferenceFragmentSpeechSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private EditTextPreference epCLOCK_NAME;

	private Preference pSPEAK_TEST;
	private SeekBarPreference sbpSPEECH_VOLUME;
	private SeekBarPreference sbpSPEECH_SPEED;

	Settings mSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_speech);
		setHasOptionsMenu(true);
		{
			// The store must exist before refreshValues at the end of this block, which reads from
			// it.
			mSettings = new Settings(getActivity(), ActivityEx.Db);
			epCLOCK_NAME = (EditTextPreference) findPreference("CLOCK_NAME");
			epCLOCK_NAME.setOnPreferenceChangeListener(this);
			epCLOCK_NAME.setOnPreferenceClickListener(this);

			sbpSPEECH_SPEED = (SeekBarPreference) findPreference("SPEECH_SPEED");
			sbpSPEECH_SPEED.setOnPreferenceClickListener(this);
			sbpSPEECH_SPEED.setOnPreferenceChangeListener(this);

			sbpSPEECH_VOLUME = (SeekBarPreference) findPreference("SPEECH_VOLUME");
			sbpSPEECH_VOLUME.setOnPreferenceClickListener(this);
			sbpSPEECH_VOLUME.setOnPreferenceChangeListener(this);

			pSPEAK_TEST = findPreference("SPEAK_TEST");
			pSPEAK_TEST.setOnPreferenceClickListener(this);

			refreshValues();
		}

		// Text-to-speech is started when the screen opens; playTestVoice also calls initTTSIf
		// before it speaks.
		SpeechAndVoice.initTTSIf(getActivity());

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Values are stored as text, so a seek bar moved to 70 is saved as "70"; returning true
		// lets the preference keep the new value as well.
		mSettings.setSetting(preference.getKey(), String.valueOf(newValue));
		refreshValues();
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch (preference.getKey()) {
			case "SPEAK_TEST":
				Preferences.playTestVoice(getActivity(),
						"You have a reminder.");
				break;

			default:
				break;
		}

		// Returning false keeps the default click handling, such as the edit dialog of the name
		// entry.
		return false;
	}

	private void refreshValues() {
		{
			epCLOCK_NAME.setSummary(mSettings.getSetting("CLOCK_NAME", "Johnny"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				startActivity(new Intent(getActivity(), Preferences.class));
				return true;
			case R.id.action_search:
				Activity_QuickSearch.showSearchWindow(getActivity(), "");
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes the name summary whenever a started activity returns.
		refreshValues();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
