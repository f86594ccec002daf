/*
 * Hosts the settings header list, picks its header set from an ad counter, and opens other screens
 * or runs actions when a header is clicked. On create it caches the activity and a Settings
 * instance in static fields. It then copies stored values into Pref so both hold the same values,
 * and pushes two location values into static fields of the location services. The static
 * settingsEx is also read by playTestVoice, which the speech fragment calls to speak a sample with
 * the saved name, speed and volume. Speech is stopped and shut down when this activity is
 * destroyed.
 */
package main.java.com.selvavia._new_ui.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.selvavia.speech.synthesis.DB.DBHelper;
import com.johnnysapp.R;

import java.io.File;
import java.util.List;

import main.java.com.selvavia._new_ui._help_guidance.DatabaseHandler_Helps;
import main.java.com.selvavia._new_ui.activities.Activity_ChooseLanguage;
import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.license.Activity_RemoveAds;
import main.java.com.selvavia._new_ui.license.Updates;
import main.java.com.selvavia._new_ui.location_tracker.LocationAddressService;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.TextToSpeechCallback;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Preferences extends PreferencesEx {

    /**
     * Set to the current activity in onCreate, and used to build intents in onHeaderClick and to
     * open the search window.
     */
    private static Context context;
    /**
     * Shared by every instance and by the static playTestVoice, which has no other way to reach
     * the settings.
     */
    private static Settings settingsEx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is launched with ON_KEYGUARD set, the window is shown over the lock
        // screen and turns the screen on. When is27 is true, the Activity methods added in API
        // level 27 are called as well.
        if (getIntent().getBooleanExtra("ON_KEYGUARD", false)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (PermissionManager.is27()) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
        // The result is set to RESULT_OK as soon as the screen opens, whatever the user changes.
        setResult(Activity.RESULT_OK);

        context = this;

        // An instance left from an earlier creation, or from hasInterstitialAds, is kept rather
        // than rebuilt.
        settingsEx = settingsEx == null ? new Settings(context, ActivityEx.Db)
                : settingsEx;
        updateFromSettings();
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        int res = hasInterstitialAds() ? R.xml.pref_headers : R.xml.pref_headers_no_ad;
        loadHeadersFromResource(res, target);
    }

    /**
     * Reports whether the share count is still below its limit. With nothing stored, the count is
     * 0 and the limit is 15, so 0 < 15 gives true. Once the count reaches 15 it gives false, and
     * the no-ad header set is loaded. Any exception while reading falls through to true.
     */
    private boolean hasInterstitialAds() {
        try {
            // The field is filled here too because the header list is built during super.onCreate,
            // before onCreate assigns settingsEx.
            settingsEx = settingsEx == null ? new Settings(this,
                    ActivityEx.Db) : settingsEx;
            int limit = settingsEx.getSettingInt(
                    Activity_RemoveAds.AD_SHARE_LIMIT, 15);
            int current = settingsEx.getSettingInt(
                    Activity_RemoveAds.AD_SHARE_COUNT, 0);

            return current < limit;

        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // Headers handled here start their own activity or action. super.onHeaderClick still runs
        // afterwards for every header, which is how headers that name a fragment get opened.
        if (header.id == R.id.pref_header_data_security) {
            startActivity(new Intent(context, Activity_DataSecurity.class));
        } else if (header.id == R.id.pref_header_backup_restore) {
            startActivity(new Intent(context, Preference_BackupRestoreMain.class));

        } else if (header.id == R.id.pref_header_remove_ads) {

            startActivity(new Intent(context, Activity_RemoveAds.class));
        } else if (header.id == R.id.pref_header_updates) {
            Updates.checkForUpdates(this, true);
        } else if (header.id == R.id.pref_header_about) {
            startActivity(new Intent(context, Activity_Help.class));
        } else if (header.id == R.id.pref_header_reset_all) {
            Intent intent = new Intent(getApplicationContext(),
                    Activity_Start_Initial_Wizard.class);
            intent.putExtra("FORCED", true);
            intent.putExtra("ENTRY_POINT", 0);
            startActivity(intent);

        } else if (header.id == R.id.pref_header_change_language) {
            Intent intent = new Intent(getApplicationContext(),
                    Activity_ChooseLanguage.class);
            intent.putExtra("RESTART", true);
            startActivity(intent);

        } else if (header.id == R.id.pref_header_share_data) {
            // Packs three database files into one archive in the external cache directory and
            // shares it. A failure at any step is printed, and the remaining steps are skipped.
            try {
                File backupFile = new File(getExternalCacheDir(), "data.app.main.zip");
                // An earlier archive is removed first, so the new one holds only the files added
                // below.
                if (backupFile.exists()) backupFile.delete();

                ZipFile archive = new ZipFile(backupFile.getAbsolutePath());
                ZipParameters params = new ZipParameters();
                params.setCompressionMethod(Zip4jConstants.COMP_STORE);
                params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
                params.setEncryptFiles(false);

                File db = new File(ActivityEx.Db.getPath());
                archive.addFile(db, params);
                // Each helper is opened only to learn its database path, then closed before its
                // file is added.
                DBHelper dbHelper = new DBHelper(context);
                db = new File(dbHelper.getReadableDatabase().getPath());
                dbHelper.close();
                archive.addFile(db, params);
                DatabaseHandler_Helps helpsHelper = new DatabaseHandler_Helps(context);
                db = new File(helpsHelper.getReadableDatabase().getPath());
                helpsHelper.close();
                archive.addFile(db, params);

                Activity_Browse.shareAFile(this, backupFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onHeaderClick(header, position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ja_search, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up closes this activity rather than starting a parent screen.
                finish();
                return true;
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(context, "");
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This method stops fragment injection in malicious applications. Make sure
     * to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only exact class names match, so subclasses of the listed fragments are rejected too.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || PreferenceFragmentReminder.class.getName().equals(
                fragmentName)
                || PreferenceFragmentClock.class.getName().equals(fragmentName)
                || PreferenceFragmentMessaging.class.getName()
                .equals(fragmentName)
                || PreferenceFragmentLocation.class.getName().equals(
                fragmentName)
                || PreferenceFragmentSpeechSettings.class.getName().equals(
                fragmentName);
    }

    @Override
    protected void onDestroy() {
        // Speech started from these screens is stopped and released when the activity goes away;
        // playTestVoice calls initTTSIf again before each use.
        SpeechAndVoice.stop();
        SpeechAndVoice.shutdown();
        super.onDestroy();
    }

    /**
     * Copies each stored setting into Pref, using the given default when a key has no value. For
     * example, with no stored SNOOZE_DURATION, Pref gets "10".
     */
    private void updateFromSettings() {
        Pref pref = Pref.init(this);

        pref.setString("SNOOZE_DURATION", settingsEx.getSetting("SNOOZE_DURATION", "10"));
        pref.setString("REMINDER_RINGTONE", settingsEx.getSetting("REMINDER_RINGTONE", "default"));
        pref.setBoolean("REMINDER_VIBRATE", settingsEx.getSettingBoolean("REMINDER_VIBRATE", true));
        pref.setBoolean("REMINDER_SPEAK", settingsEx.getSettingBoolean("REMINDER_SPEAK", true));
        pref.setBoolean("REMINDER_VOICE_COMMAND", settingsEx.getSettingBoolean("REMINDER_VOICE_COMMAND", true));
        pref.setBoolean("REMINDER_POPUP", settingsEx.getSettingBoolean("REMINDER_POPUP", false));
        pref.setString("QREMINDER_RINGTONE", settingsEx.getSetting("QREMINDER_RINGTONE", "default"));
        pref.setBoolean("QREMINDER_VIBRATE", settingsEx.getSettingBoolean("QREMINDER_VIBRATE", true));
        pref.setBoolean("QREMINDER_MISSEDCALLS", settingsEx.getSettingBoolean("QREMINDER_MISSEDCALLS", true));
        pref.setBoolean("BATTERY_ALERT", settingsEx.getSettingBoolean("BATTERY_ALERT", false));
        pref.setString("BATTERY_RINGTONE", settingsEx.getSetting("BATTERY_RINGTONE", "default"));
        pref.setBoolean("BATTERY_VIBRATE", settingsEx.getSettingBoolean("BATTERY_VIBRATE", true));
        pref.setBoolean("BATTERY_SPEAK", settingsEx.getSettingBoolean("BATTERY_SPEAK", true));
        pref.setInt("BATTERY_ALERT_PER", settingsEx.getSettingInt("BATTERY_ALERT_PER", 25));

        pref.setBoolean("CLOCK_SPEAK", settingsEx.getSettingBoolean("CLOCK_SPEAK", true));
        pref.setString("CLOCK_SPEAK_FROM", settingsEx.getSetting("CLOCK_SPEAK_FROM", "8:00:00"));
        pref.setString("CLOCK_SPEAK_TO", settingsEx.getSetting("CLOCK_SPEAK_TO", "19:00:00"));
        // The interval is read as a number and written as text, so a stored 60 becomes "60".
        pref.setString("CLOCK_SPEAK_INTERVAL", String.valueOf(settingsEx.getSettingInt("CLOCK_SPEAK_INTERVAL", 60)));
        pref.setString("CLOCK_NAME", settingsEx.getSetting("CLOCK_NAME", "Johnny"));
        pref.setString("CLOCK_RINGTONE", settingsEx.getSetting("CLOCK_RINGTONE", "default"));

        pref.setInt("SPEECH_SPEED", settingsEx.getSettingInt("SPEECH_SPEED", 50));
        pref.setInt("SPEECH_VOLUME", settingsEx.getSettingInt("SPEECH_VOLUME", 50));

        pref.setString("MESSAGING_DEFAULT", settingsEx.getSetting("MESSAGING_DEFAULT", "JAM"));
        pref.setString("MESSAGING_DEFAULT_ALT", settingsEx.getSetting("MESSAGING_DEFAULT_ALT", "JAM"));

        pref.setString("LOCATION_TEMPERATURE_UNITS", settingsEx.getSetting("LOCATION_TEMPERATURE_UNITS", "C"));
        pref.setString("LOCATION_HEIGHT_UNITS", settingsEx.getSetting("LOCATION_HEIGHT_UNITS", "F"));
        pref.setString("LOCATION_LENGTH_UNITS", settingsEx.getSetting("LOCATION_LENGTH_UNITS", "K"));
        pref.setBoolean("LOCATION_HISTORY", settingsEx.getSettingBoolean("LOCATION_HISTORY", false));
        pref.setString("LOCATION_HISTORY_UPDATE_INTERVAL", settingsEx.getSetting("LOCATION_HISTORY_UPDATE_INTERVAL", "30"));

        // LOCATION_HISTORY_LEVEL is read twice: as text for Pref here and as a number for
        // LocationAddressService below, both defaulting to 3.
        pref.setString("LOCATION_HISTORY_LEVEL", settingsEx.getSetting("LOCATION_HISTORY_LEVEL", String.valueOf(3)));

        // These static fields are set straight from the store, falling back to 500 and 3 when
        // nothing is stored.
        LocationService.ADDRESS_MIN_DISTANCE = settingsEx.getSettingInt("LOCATION_HISTORY_MIN_DISTANCE", 500);
        LocationAddressService.ADDRESS_PRIORITY = settingsEx.getSettingInt("LOCATION_HISTORY_LEVEL", 3);
    }

    /**
     * Speaks toSay prefixed by the stored clock name, and shows an indeterminate spinner until
     * speech completes or fails. It reads the static settingsEx, so this activity must have been
     * created first. If settingsEx is null, the exception is caught and logged, and nothing is
     * shown or played.
     */
    public static void playTestVoice(Activity context, String toSay) {
        try {
            String name = settingsEx.getSetting(
                    "CLOCK_NAME", "Johnny");

            // A non-empty name is followed by a comma and a space, so the name "Clock" with "You
            // have a reminder." gives "Clock, You have a reminder."; an empty or null name leaves
            // toSay as it is.
            String text = ((name != null && !name.equals("")) ? name + ", " : "")
                    + toSay;

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.label_playing_test_voice);
            progressDialog.setMessage(Lang.getString(context,
                    R.string.msg_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The user can cancel the dialog, which hides it but does not stop the speech.
            progressDialog.setCancelable(true);
            progressDialog.show();

            SpeechAndVoice.initTTSIf(context);
            // Both the completion and the error callback end here. The dismiss is posted through
            // runOnUiThread so it runs on the UI thread whichever thread the callback arrives on,
            // and any error while dismissing is ignored.
            Runnable removeProgress = new Runnable() {
				@Override
				public void run() {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };

            // Speed and volume are applied before say, so the sample uses the saved values.
            setVoiceSpeedAndVolume(settingsEx);

            Speech.getInstance().say(text, new TextToSpeechCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCompleted() {
                    removeProgress.run();
                }

                @Override
                public void onError() {
                    removeProgress.run();
                }

				@Override
				public void customStart() {

				}
			});
        } catch (Exception e) {
            Log.e("testPlay", e.toString());
        }
    }

    /**
     * Divides each stored value by 100, so a stored 75 gives 0.75f. Each read has its own try, so
     * a failure keeps 0.5f for that value only.
     */
    public static void setVoiceSpeedAndVolume(Settings settingsEx) {
        float speed = 0.5f, volume = 0.5f;

        try {
            speed = (float) (settingsEx.getSettingInt("SPEECH_SPEED", 50) / 100.0);
        } catch (Exception e) {
        }

        try {
            volume = (float) (settingsEx.getSettingInt("SPEECH_VOLUME", 50) / 100.0);
        } catch (Exception e) {
        }

        try {
            Preferences.setVoiceSpeedAndVolume(speed, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setVoiceSpeedAndVolume(float speed, float volume) {
        try {
            // QUEUE_FLUSH makes new text replace anything still queued for speaking.
            Speech.getInstance().setTextToSpeechQueueMode(TextToSpeech.QUEUE_FLUSH);
            Speech.getInstance().setTextToSpeechVolume(volume);
            Speech.getInstance().setTextToSpeechRate(speed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
