/*
 * Shows and edits the messaging settings: the default sending mode, the fallback mode and the
 * message ringtone. Each change is stored through Settings under the preference's key, and
 * refreshValues then rebuilds all three summaries from the stored values.
 */
package main.java.com.selvavia._new_ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.view.MenuItem;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentMessaging extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private ListPreference lpMESSAGING_DEFAULT;
	private ListPreference lpMESSAGING_DEFAULT_ALT;
	private RingtonePreference rpMESSAGING_RINGTONE;
	/**
	 * Created in onCreate before the listeners are attached or refreshValues runs.
	 */
	Settings mSettings;
	
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_messaging);
		setHasOptionsMenu(true);
		
    	mSettings = new Settings(getActivity(), ActivityEx.Db); 
		
		// Every key must exist in pref_messaging, or findPreference returns null and the listener
		// calls below throw.
		lpMESSAGING_DEFAULT = (ListPreference) findPreference("MESSAGING_DEFAULT");
		lpMESSAGING_DEFAULT_ALT = (ListPreference) findPreference("MESSAGING_DEFAULT_ALT");
		rpMESSAGING_RINGTONE = (RingtonePreference) findPreference("MESSAGING_RINGTONE");
		
		lpMESSAGING_DEFAULT.setOnPreferenceClickListener(this);
		lpMESSAGING_DEFAULT.setOnPreferenceChangeListener(this);

		lpMESSAGING_DEFAULT_ALT.setOnPreferenceClickListener(this);
		lpMESSAGING_DEFAULT_ALT.setOnPreferenceChangeListener(this);

		rpMESSAGING_RINGTONE.setOnPreferenceClickListener(this);
		rpMESSAGING_RINGTONE.setOnPreferenceChangeListener(this);
		
		refreshValues();
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Keys not matched still reach refreshValues; returning true lets the preference keep the
		// new value.
		switch(preference.getKey()) {
			case "MESSAGING_DEFAULT":
				mSettings.setSetting("MESSAGING_DEFAULT", String.valueOf(newValue));
				break;
				
			case "MESSAGING_DEFAULT_ALT":
				mSettings.setSetting("MESSAGING_DEFAULT_ALT", String.valueOf(newValue));
				break;

			case "MESSAGING_RINGTONE":
				mSettings.setSetting("MESSAGING_RINGTONE", String.valueOf(newValue));
				break;
		}

		refreshValues();
		return true;	
	}
	
	/**
	 * Returning false leaves the click to each preference, so the lists and the ringtone picker
	 * open normally.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch(preference.getKey()) {
		
		}
		
		return false;
	}
	
	private void refreshValues() {
		int labelResId;
		
		// With nothing stored the default "JAM" applies; only "SMS" selects the phone label, and
		// "JAM" or any other text selects the message-mode label.
		String msgType = mSettings.getSetting("MESSAGING_DEFAULT", "JAM");
		switch(msgType) {
			case  "SMS":
				labelResId = R.string.label_messaging_phone;
				break;
			case "JAM":
			default:
				labelResId = R.string.label_message_mode;
				break;
		}
		
		lpMESSAGING_DEFAULT.setSummary(Lang.getString(getActivity(), labelResId));

		// The default here is "TRY", which, like "JAM" or any unknown value, falls into the
		// default branch; only "SMS" gives the send-by-SMS label.
		msgType = mSettings.getSetting("MESSAGING_DEFAULT_ALT", "TRY");
		switch(msgType) {
			case  "SMS":
				labelResId = R.string.label_messaging_send_by_sms;
				break;
			case "JAM":
			default:
				labelResId = R.string.label_messaging_try_when_available;
				break;
		}
		
		lpMESSAGING_DEFAULT_ALT.setSummary(Lang.getString(getActivity(), labelResId));

		// The summary is whatever title Settings returns for the stored ringtone key.
		rpMESSAGING_RINGTONE.setSummary(mSettings.getRingtoneTitle("MESSAGING_RINGTONE", 5));
	}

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
	 * A ringtone result passed on by the base class reaches onPreferenceChange, which stores it
	 * and refreshes again, so the summaries end up matching the new value.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshValues();
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
