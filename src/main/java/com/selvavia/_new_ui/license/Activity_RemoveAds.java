/*
 * Counts the user's records across several local database tables and offers ad removal in return
 * for sending invitations through the system share action. onCreate totals rows into usage and
 * modules through the table helpers, then refreshScreen reads the stored invite limit and count to
 * show either the invites remaining or the unlocked message. A return from the share action counts
 * as one invite only if more than ten seconds passed and the user has at least two modules and ten
 * records; after that the screen is refreshed. The checkbox handlers keep each feature's group of
 * three rating boxes at exactly one checked box.
 */
package main.java.com.selvavia._new_ui.license;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_RemoveAds extends ActivityEx {

    /**
     * Settings keys: the limit defaults to 15 and the count to 0 when read in refreshScreen. The
     * count is written back as a string and read as an int.
     */
    public static String AD_SHARE_LIMIT = "AD_SHARE_LIMIT";
    public static String AD_SHARE_COUNT = "AD_SHARE_COUNT";

    private Button btnInviteForFullScreen;
    private TextView tvInviteGeneralMessage;
    private TextView tvInviteGeneralMessageInfo;
    private TextView tvReminingInvites;
    /**
     * Set when the share intent is launched and compared with the return time in onActivityResult
     * to measure how long the share screen was open.
     */
    private long SHARE_START_TIME = 0;
    private long SHARE_END_TIME = 0;
    /**
     * Running totals filled by the table helpers: usage is the number of rows and modules is the
     * number of tables with rows. Both gate invite counting in onActivityResult.
     */
    int usage = 0;
    int modules = 0;

    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        // Built from the inherited context and Db, and needed before refreshScreen reads the
        // invite counters.
        settings = new Settings(context, Db);

        btnInviteForFullScreen = findViewById(R.id.btnInviteForFullScreen);

        tvInviteGeneralMessage = findViewById(R.id.tvInviteGeneralMessage);
        tvInviteGeneralMessageInfo = findViewById(R.id.tvInviteGeneralMessageInfo);
        tvReminingInvites= findViewById(R.id.tvReminingInvites);

        // Reset to zero so the helper calls below add up only this pass.
        usage = 0;
        modules = 0;

        getReminders();
        getMedication();
        getAsset();
        getShoppingList();
        getDiary();
        getScribble();
        getMyLog();

        // Shown when either threshold fails, e.g. 12 records in 1 module. The totals are appended
        // to whatever text the view already holds.
        if (modules < 2 || usage < 10) {
            tvInviteGeneralMessageInfo.setVisibility(TextView.VISIBLE);
            tvInviteGeneralMessageInfo.setText(tvInviteGeneralMessageInfo.getText() + "\n\n" + "You have " + usage + " records from " + modules + " modules");

        }

        refreshScreen();
    }

    /**
     * Picks between two states from the stored counters. With limit 15 and count 12 it shows
     * "Invites Remaining: 3". Once the count reaches or passes the limit, the message is hidden
     * and the unlocked text is shown instead.
     */
    private void refreshScreen() {
        int shareLimit = this.settings.getSettingInt(AD_SHARE_LIMIT, 15);
        int shareCount = this.settings.getSettingInt(AD_SHARE_COUNT, 0);

        if (shareCount >= shareLimit) {
            this.setTitle(R.string.label_invite_friends);
            tvInviteGeneralMessage.setVisibility(TextView.GONE);
            tvReminingInvites.setText("Congratulations! You have unlocked PREMIUM FEATURES. No more TROUBLESOME ADS.");
        } else {
            this.setTitle(R.string.label_remove_ads);
            tvInviteGeneralMessage.setText(Html.fromHtml("<big>Invite your friends to unlock <strong>PREMIUM FEATURES</strong> and remove <strong>TROUBLESOME ADS</strong></big>."));
            tvReminingInvites.setText("Invites Remaining: " + (shareLimit - shareCount));
        }
    }


    private void getReminders() {
        // The cursor is closed by try-with-resources. A null cursor adds nothing, and a table with
        // rows adds its row count to usage and 1 to modules. If the query throws, the trace is
        // printed and the counters keep their earlier values.
        try (Cursor c = Db.rawQuery("SELECT * FROM reminders", null)) {
            usage += (c == null ? 0 : c.getCount());
            modules += (c != null && c.getCount() > 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getMedication() {
        try (Cursor c = Db.rawQuery("SELECT * FROM medicines_prescription", null)) {
            usage += (c == null ? 0 : c.getCount());
            modules += (c != null && c.getCount() > 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getAsset() {
        try (Cursor c = Db.rawQuery("SELECT * FROM assets", null)) {
            usage += (c == null ? 0 : c.getCount());
            modules += (c != null && c.getCount() > 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getShoppingList() {
        try (Cursor c = Db.rawQuery("SELECT * FROM shopping_list_items", null)) {
            usage += (c == null ? 0 : c.getCount());
            modules += (c != null && c.getCount() > 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getDiary() {
        // Diary entries are the scribble rows with SCRIBBLE_TYPE 'D'. The 'S' rows are counted
        // separately by getScribble, so no row is counted twice.
        try (Cursor c = Db.rawQuery("SELECT * FROM scribble WHERE SCRIBBLE_TYPE='D' ", null)) {
            usage += (c == null ? 0 : c.getCount());
            modules += (c != null && c.getCount() > 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getScribble() {
        // the first scribble record is not counted as usage
        try (Cursor c = Db.rawQuery("SELECT * FROM scribble WHERE SCRIBBLE_TYPE='S' ", null)) {
            // With 3 rows, usage gains 2 and modules gains 1. With 0 or 1 rows, neither total
            // changes.
            if (c != null) {
                if (c.getCount() > 1) {
                    usage += (c.getCount() - 1);
                    modules++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getMyLog() {
        try (Cursor c = Db.rawQuery("SELECT * FROM transactions", null)) {
            usage += (c == null ? 0 : c.getCount());
            modules += (c != null && c.getCount() > 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Each case passes the clicked box first, then the other two boxes of the same feature. The
     * order of those two matters: checkUncheck checks the first of them when the clicked box ends
     * up unchecked. Any exception is logged and the click is otherwise ignored.
     */
    public void onCheckClick(View view) {

        try {
            switch (view.getId()) {
                case R.id.cbAssetNotUsing:
                    checkUncheck(R.id.cbAssetNotUsing, R.id.cbAssetUseful, R.id.cbAssetNotUseful);
                    break;
                case R.id.cbAssetUseful:
                    checkUncheck(R.id.cbAssetUseful, R.id.cbAssetNotUsing, R.id.cbAssetNotUseful);
                    break;
                case R.id.cbAssetNotUseful:
                    checkUncheck(R.id.cbAssetNotUseful, R.id.cbAssetUseful, R.id.cbAssetNotUsing);
                    break;

                case R.id.cbScribbleNotUsing:
                    checkUncheck(R.id.cbScribbleNotUsing, R.id.cbScribbleUseful, R.id.cbScribbleNotUseful);
                    break;
                case R.id.cbScribbleUseful:
                    checkUncheck(R.id.cbScribbleUseful, R.id.cbScribbleNotUsing, R.id.cbScribbleNotUseful);
                    break;
                case R.id.cbScribbleNotUseful:
                    checkUncheck(R.id.cbScribbleNotUseful, R.id.cbScribbleUseful, R.id.cbScribbleNotUsing);
                    break;

                case R.id.cbDiaryNotUsing:
                    checkUncheck(R.id.cbDiaryNotUsing, R.id.cbDiaryUseful, R.id.cbDiaryNotUseful);
                    break;
                case R.id.cbDiaryUseful:
                    checkUncheck(R.id.cbDiaryUseful, R.id.cbDiaryNotUsing, R.id.cbDiaryNotUseful);
                    break;
                case R.id.cbDiaryNotUseful:
                    checkUncheck(R.id.cbDiaryNotUseful, R.id.cbDiaryUseful, R.id.cbDiaryNotUsing);
                    break;

                case R.id.cbToDoNotUsing:
                    checkUncheck(R.id.cbToDoNotUsing, R.id.cbToDoUseful, R.id.cbToDoNotUseful);
                    break;
                case R.id.cbToDoUseful:
                    checkUncheck(R.id.cbToDoUseful, R.id.cbToDoNotUsing, R.id.cbToDoNotUseful);
                    break;
                case R.id.cbToDoNotUseful:
                    checkUncheck(R.id.cbToDoNotUseful, R.id.cbToDoUseful, R.id.cbToDoNotUsing);
                    break;

                case R.id.cbDocumentNotUsing:
                    checkUncheck(R.id.cbDocumentNotUsing, R.id.cbDocumentUseful, R.id.cbDocumentNotUseful);
                    break;
                case R.id.cbDocumentUseful:
                    checkUncheck(R.id.cbDocumentUseful, R.id.cbDocumentNotUsing, R.id.cbDocumentNotUseful);
                    break;
                case R.id.cbDocumentNotUseful:
                    checkUncheck(R.id.cbDocumentNotUseful, R.id.cbDocumentUseful, R.id.cbDocumentNotUsing);
                    break;

                case R.id.cbMediaNotUsing:
                    checkUncheck(R.id.cbMediaNotUsing, R.id.cbMediaUseful, R.id.cbMediaNotUseful);
                    break;
                case R.id.cbMediaUseful:
                    checkUncheck(R.id.cbMediaUseful, R.id.cbMediaNotUsing, R.id.cbMediaNotUseful);
                    break;
                case R.id.cbMediaNotUseful:
                    checkUncheck(R.id.cbMediaNotUseful, R.id.cbMediaUseful, R.id.cbMediaNotUsing);
                    break;

                case R.id.cbClockNotUsing:
                    checkUncheck(R.id.cbClockNotUsing, R.id.cbClockUseful, R.id.cbClockNotUseful);
                    break;
                case R.id.cbClockUseful:
                    checkUncheck(R.id.cbClockUseful, R.id.cbClockNotUsing, R.id.cbClockNotUseful);
                    break;
                case R.id.cbClockNotUseful:
                    checkUncheck(R.id.cbClockNotUseful, R.id.cbClockUseful, R.id.cbClockNotUsing);
                    break;


            }
        } catch (Exception ex) {
            Log.e("onCheckClick", ex.toString());
        }
    }

    private void checkUncheck(int current, int... keepUnchecked) {
        try {
            CheckBox cb = findViewById(current);
            // Takes the inverse of the clicked box's state at the moment of the call.
            boolean bNeedToBeChecked = !cb.isChecked();
            for (int index = 0; index < keepUnchecked.length; index++) {
                CheckBox cbNotUse = findViewById(keepUnchecked[index]);
                // If the clicked box is checked, both others are cleared. If it is unchecked, the
                // first listed other is checked and the rest are cleared, so exactly one box of a
                // three-box group ends checked.
                cbNotUse.setChecked(bNeedToBeChecked && index == 0);
            }
        } catch (Exception ex) {
            Log.e("checkUncheck", ex.toString());
        }
    }

    /**
     * Maps the first checked box in the given order: position 0 gives "Useful", position 1 gives
     * "Not Useful", any later position gives "Not Used". If no box is checked, it falls back to
     * "Not Used". If a lookup throws, it returns whatever value was set before the failure.
     */
    private String getStatus(int... items) {
        String sStatus = "";
        try {
            for (int index = 0; index < items.length; index++) {
                CheckBox cb = findViewById(items[index]);
                if (cb.isChecked()) {
                    if (index == 0) {
                        sStatus = "Useful";
                    } else if (index == 1) {
                        sStatus = "Not Useful";
                    } else {
                        sStatus = "Not Used";
                    }
                    break;
                }
            }
            if (sStatus.equals("")) {
                sStatus = "Not Used";
            }
        } catch (Exception ex) {
            Log.e("checkUncheck", ex.toString());
        }
        return sStatus;
    }


    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnInviteForFullScreen:
                // A plain-text send intent with a fixed message and subject. It is started for a
                // result with request code 1234, which lets onActivityResult recognise the return.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hello,\n\n" +
                        "PocketOrganizer, an android app, helps me in myriad ways. Among the 100+ features it claims to have, I have seen the following:\n\n" +
                        "A talking clock\nSpoken alert for battery low & full\nReminders that won't let me fail\nSetup, remotely, toDO alerts on your partner's mobile.\nMedication schedules.\nVoice activated phone modes\nAsset list\nSynchable shopping lists\nA personal diary and an event log\nVoice commands, even customized ones, for action and navigation.\nAn amazingly useful search & find.\n\n" +
                        "Now, a lot of my data is on my mobile. I am able to find it & use it with ease. Once entered, some of this data becomes a life-time asset. The data is safe and secure as it is stored in my mobile itself. Permissions for access doesn't bother me as the app works without internet connection and the features help me.\n\n" + "I wanted to tell you that PocketOrganizer can help you also to be better organised. \n\n" +
                        "You can download it free from: http://pocketorganizer.example/download.html");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PocketOrganizer");
                startActivityForResult(sendIntent, 1234);
                // Recorded just after launching, so the measured time covers only how long the
                // share screen stayed open.
                SHARE_START_TIME = System.currentTimeMillis();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            SHARE_END_TIME = System.currentTimeMillis();
            // Elapsed time is in milliseconds. Starting at 0 and returning at 8000 changes
            // nothing, not even the screen, while returning at 12000 passes this check. resultCode
            // is not consulted.
            if (SHARE_END_TIME - SHARE_START_TIME > 10000) { // more than 10 secs
                // If the usage thresholds are not met, the count stays the same and the screen is
                // only refreshed.
                if (modules >= 2 && usage >= 10) {
                    int shareCount = this.settings.getSettingInt(AD_SHARE_COUNT, 0);
                    this.settings.setSetting(AD_SHARE_COUNT, String.valueOf(shareCount + 1));
                }
                refreshScreen();
            }
        }
        // Forwarded to the base class for every request code, including 1234.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
