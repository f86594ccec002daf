/*
 * Lets the user set five daily reference times, wake-up, bed, breakfast, lunch and dinner, as
 * preferences. onCreate loads the preference XML and sends each item's clicks to
 * onPreferenceClick. That handler opens a time picker seeded from the matching MedicineData getter
 * and saves the picked time under the clicked preference's key. refreshSummary reads all five
 * values back through MedicineData and shows them in local time; it runs on resume, after each
 * pick, and after any sub-activity result.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class TimeSettings extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
	private static final String TAG = TimeSettings.class.getSimpleName();

	private Preference pPREF_WAKEUP_TIME;
	private Preference pPREF_BED_TIME;
	private Preference pPREF_BREAKFAST_TIME;
	private Preference pPREF_LUNCH_TIME;
	private Preference pPREF_DINNER_TIME;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.__medicine_time_settings);

		// These keys must match the XML and the cases in onPreferenceClick. If a key is missing,
		// findPreference returns null and the listener calls below throw.
		pPREF_WAKEUP_TIME = findPreference("MEDICINE_PREF_WAKEUP_TIME");
		pPREF_BED_TIME = findPreference("MEDICINE_PREF_BED_TIME");
		pPREF_BREAKFAST_TIME = findPreference("MEDICINE_PREF_BREAKFAST_TIME");
		pPREF_LUNCH_TIME = findPreference("MEDICINE_PREF_LUNCH_TIME");
		pPREF_DINNER_TIME = findPreference("MEDICINE_PREF_DINNER_TIME");

		pPREF_WAKEUP_TIME.setOnPreferenceClickListener(this);
		pPREF_BED_TIME.setOnPreferenceClickListener(this);
		pPREF_BREAKFAST_TIME.setOnPreferenceClickListener(this);
		pPREF_LUNCH_TIME.setOnPreferenceClickListener(this);
		pPREF_DINNER_TIME.setOnPreferenceClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshSummary();
	}

	public boolean onPreferenceClick(Preference preference)
	{
		try
		{
			// A key that matches no case leaves this empty, and the empty value is passed to the
			// picker unchanged.
			String prefHour = "";

			switch (preference.getKey())
			{
				case "MEDICINE_PREF_WAKEUP_TIME":
					prefHour = MedicineData.getWakeupTime(this);
					break;
				case "MEDICINE_PREF_BED_TIME":
					prefHour = MedicineData.getSleepingTime(this);
					break;
				case "MEDICINE_PREF_BREAKFAST_TIME":
					prefHour = MedicineData.getBreakfastTime(this);
					break;
				case "MEDICINE_PREF_LUNCH_TIME":
					prefHour = MedicineData.getLunchTime(this);
					break;
				case "MEDICINE_PREF_DINNER_TIME":
					prefHour = MedicineData.getDinnerTime(this);
					break;
			}

			DateUtils.pickTime(null, prefHour, this, (previous, pickedLocal) ->
			{
				// The picker returns a local time, which is converted with localToTime before
				// saving; refreshSummary converts stored values the other way with getLocalTime.
				String pickedTime = DateUtils.localToTime(pickedLocal);

				Pref prefs = Pref.init(this);
				// The preference key doubles as the storage key, so the getters in MedicineData
				// see the new value.
				prefs.setString(preference.getKey(), pickedTime);

				refreshSummary();
			});
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Returning false reports the click as unhandled, so the default preference click handling
		// still runs.
		return false;
	}

	@Override
	//sub-activity result
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		refreshSummary();
	}

	private void refreshSummary()
	{
		try
		{
			pPREF_WAKEUP_TIME.setSummary(DateUtils.getLocalTime(MedicineData.getWakeupTime(this)));
			pPREF_BED_TIME.setSummary(DateUtils.getLocalTime(MedicineData.getSleepingTime(this)));
			pPREF_BREAKFAST_TIME.setSummary(DateUtils.getLocalTime(MedicineData.getBreakfastTime(this)));
			pPREF_LUNCH_TIME.setSummary(DateUtils.getLocalTime(MedicineData.getLunchTime(this)));
			pPREF_DINNER_TIME.setSummary(DateUtils.getLocalTime(MedicineData.getDinnerTime(this)));
		}
		catch (Exception e)
		{
			// The first failing value stops the remaining summaries from updating, but the screen
			// stays open.
			Log.e(TAG, "refreshSummary: " + e.toString(), e);
		}
	}
}
