/*
 * Shows and edits the location settings: unit choices and location-history options. onCreate loads
 * the pref_location layout, looks up six preferences by key and sends their change and click
 * events to this fragment. Each change is written through a Settings object, and refreshValues
 * then rebuilds every summary from the stored values. refreshValues also copies the minimum
 * distance and the history level into static fields of LocationService and LocationAddressService,
 * so any code reading those fields sees the values from the last refresh.
 */
package main.java.com.selvavia._new_ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.location_tracker.LocationAddressService;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentLocation extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private ListPreference lpLOCATION_TEMPERATURE_UNITS;
	private ListPreference lpLOCATION_HEIGHT_UNITS;
	private ListPreference lpLOCATION_LENGTH_UNITS;
	private SwitchPreference spLOCATION_HISTORY;
	private EditTextPreference epLOCATION_HISTORY_INTERVAL;
	private ListPreference lpLOCATION_HISTORY_LEVEL;

	/**
	 * Created in onCreate before any listener or refreshValues call can read or write through it.
	 */
	Settings mSettings;
	
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_location);
		setHasOptionsMenu(true);
		
    	mSettings = new Settings(getActivity(), ActivityEx.Db); 
		
		// Every key must exist in pref_location; a missing one makes findPreference return null,
		// and the listener calls below then throw.
		lpLOCATION_TEMPERATURE_UNITS = (ListPreference) findPreference("LOCATION_TEMPERATURE_UNITS");
		lpLOCATION_HEIGHT_UNITS = (ListPreference) findPreference("LOCATION_HEIGHT_UNITS");
		lpLOCATION_LENGTH_UNITS = (ListPreference) findPreference("LOCATION_LENGTH_UNITS");
		spLOCATION_HISTORY = (SwitchPreference) findPreference("LOCATION_HISTORY");
    	epLOCATION_HISTORY_INTERVAL = (EditTextPreference) findPreference("LOCATION_HISTORY_UPDATE_INTERVAL");
		lpLOCATION_HISTORY_LEVEL = (ListPreference) findPreference("LOCATION_HISTORY_LEVEL");
		
		lpLOCATION_TEMPERATURE_UNITS.setOnPreferenceClickListener(this);
		lpLOCATION_TEMPERATURE_UNITS.setOnPreferenceChangeListener(this);

		lpLOCATION_HEIGHT_UNITS.setOnPreferenceClickListener(this);
		lpLOCATION_HEIGHT_UNITS.setOnPreferenceChangeListener(this);

		lpLOCATION_LENGTH_UNITS.setOnPreferenceClickListener(this);
		lpLOCATION_LENGTH_UNITS.setOnPreferenceChangeListener(this);

		spLOCATION_HISTORY.setOnPreferenceClickListener(this);
		spLOCATION_HISTORY.setOnPreferenceChangeListener(this);

		epLOCATION_HISTORY_INTERVAL.setOnPreferenceClickListener(this);
		epLOCATION_HISTORY_INTERVAL.setOnPreferenceChangeListener(this);

		lpLOCATION_HISTORY_LEVEL.setOnPreferenceClickListener(this);
		lpLOCATION_HISTORY_LEVEL.setOnPreferenceChangeListener(this);
		
		// Fills the summaries once at start so the screen shows stored values before any change.
		refreshValues();
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		switch(preference.getKey()) {
			// A switch sends a Boolean, so String.valueOf stores "true" or "false", which
			// refreshValues reads back with getSettingBoolean and a default of false.
			case "LOCATION_HISTORY":
				mSettings.setSetting("LOCATION_HISTORY", String.valueOf(newValue));
				// The new value is saved before this call; all three history keys make it, while
				// the unit keys below only store their value.
				Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
				break;

			case "LOCATION_HISTORY_UPDATE_INTERVAL":
				mSettings.setSetting("LOCATION_HISTORY_UPDATE_INTERVAL", String.valueOf(newValue));
				Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
				break;

			case "LOCATION_HISTORY_LEVEL":
				mSettings.setSetting("LOCATION_HISTORY_LEVEL", String.valueOf(newValue));
				Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
				break;

			case "LOCATION_TEMPERATURE_UNITS":
			case "LOCATION_HEIGHT_UNITS":
			case "LOCATION_LENGTH_UNITS":
				mSettings.setSetting(preference.getKey(), String.valueOf(newValue));
				break;
		}
		
		// Runs for every key, including keys not matched above; returning true lets the preference
		// accept the new value.
		refreshValues();
		return true;	
	}
	
	/**
	 * Returning false leaves the click to the preference itself, so the list and text dialogs open
	 * as usual.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) { return false; }

	private void refreshValues() {
		// Each unit summary passes the stored value, the value and label arrays and a fallback
		// string to Lang.altVal.
		lpLOCATION_TEMPERATURE_UNITS.setSummary(Lang.altVal(getActivity(), R.array.temperature_unit_values, R.array.temperature_unit_list, mSettings.getSetting("LOCATION_TEMPERATURE_UNITS"), "Celsius"));
		lpLOCATION_HEIGHT_UNITS.setSummary(Lang.altVal(getActivity(), R.array.length_unit_values, R.array.length_unit_list, mSettings.getSetting("LOCATION_HEIGHT_UNITS"), "Feet"));
		lpLOCATION_LENGTH_UNITS.setSummary(Lang.altVal(getActivity(), R.array.length_unit_values, R.array.length_unit_list, mSettings.getSetting("LOCATION_LENGTH_UNITS"), "Kilometers"));
		spLOCATION_HISTORY.setSummary(Lang.getString(getActivity(), mSettings.getSettingBoolean("LOCATION_HISTORY", false) ? R.string.msg_pref_location_enabled : R.string.msg_pref_location_disabled));
		// The stored interval, default 30, is joined to the minutes label with no separator, so
		// with nothing stored the summary is 30 followed directly by the label text.
		epLOCATION_HISTORY_INTERVAL.setSummary(mSettings.getSettingInt("LOCATION_HISTORY_UPDATE_INTERVAL", 30) + Lang.getString(getActivity(), R.string.label_minutes));
		
		String summ = "";
		// Levels 1 to 7 map to fixed English names; with no stored level the default 3 gives
		// "Street Address", and any value outside 1 to 7 leaves summ empty.
		switch(mSettings.getSettingInt("LOCATION_HISTORY_LEVEL", 3)) {
			case 1: summ = "Premises"; break;
			case 2: summ = "Sub Street Address"; break;
			case 3: summ = "Street Address"; break;
			case 4: summ = "Sub Locality"; break;
			case 5: summ = "Locality"; break;
			case 6: summ = "City"; break;
			case 7: summ = "State"; break;
		}
		
		lpLOCATION_HISTORY_LEVEL.setSummary(summ);
		// These static fields are set on every refresh, so a saved level takes effect at once for
		// code reading them; the minimum distance has no preference on this screen and falls back
		// to 500 when unset.
		LocationService.ADDRESS_MIN_DISTANCE = mSettings.getSettingInt("LOCATION_HISTORY_MIN_DISTANCE", 500);
		LocationAddressService.ADDRESS_PRIORITY = mSettings.getSettingInt("LOCATION_HISTORY_LEVEL", 3);
	}

	/**
	 * Home starts the Preferences activity and consumes the event; search opens the quick-search
	 * window with an empty query and still passes the item on to the base class.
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
	 * Summaries are rebuilt before the base class handles the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshValues();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
