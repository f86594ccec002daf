/*
 * Shows the about screen with the app's name, version name and version code, and turns the close,
 * website, privacy-policy and update views into actions. onCreate looks up the views, restyles the
 * three text links and reads the version data from the package manager. onClick then dispatches
 * each tap by view id.
 */
package main.java.com.selvavia._new_ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.license.Activity_PrivacyPolicy;
import main.java.com.selvavia._new_ui.license.Updates;

public class Activity_About extends ActivityEx
{
    TextView tvNameVersion;
    TextView btnWebsite, btnPrivacyPolicy;
    TextView btnUpdate;
    ImageButton imgBtnClose;

    private String appName;
    private String appVersion;
    private int appVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ja_activity_about);

        try
        {
            imgBtnClose = findViewById(R.id.imgBtnClose);
            tvNameVersion = findViewById(R.id.tvNameVersion);
            btnWebsite = findViewById(R.id.btnWebsite);
            btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
            btnUpdate = findViewById(R.id.btnUpdate);

            // Wraps the text the layout already set in underline, bold and colour markup so the
            // three views read as links; it must run after the lookups above and reads each view's
            // current text.
            btnWebsite.setText(Html.fromHtml("<u><strong><font color='#FF4081'>" + this.btnWebsite.getText().toString() + "</font></strong></u>"));
            btnPrivacyPolicy.setText(Html.fromHtml("<u><strong><font color='#FF4081'>" + this.btnPrivacyPolicy.getText().toString() + "</font></strong></u>"));
            btnUpdate.setText(Html.fromHtml("<u><strong><font color='#FF4081'>" + this.btnUpdate.getText().toString() + "</font></strong></u>"));

            // The label and both version values come from the package manager; if any lookup
            // throws, the catch below logs it and tvNameVersion keeps its layout text.
            appName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).loadLabel(getPackageManager()).toString();
            appVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;

            // For example, a label "App", version name "1.2" and code 12 give "App v1.2(12)".
            tvNameVersion.setText(this.appName + " v" + this.appVersion + "(" + String.valueOf(appVersionCode) + ")");
        } catch (Exception e)
        {
            // Any failure from a missing view or a package lookup is logged under this tag instead
            // of crashing, and the remaining steps are skipped.
            Log.e("About.onCreate", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imgBtnClose:
                finish();
                break;
            case R.id.btnWebsite:
                try
                {
                    Uri uri;
                    // Picks one of two fixed addresses depending on isAppMM, then opens it with an
                    // ACTION_VIEW intent.
                    if (isAppMM(context))
                        uri = Uri.parse(Http.HTTP_ADDRESS_MM);
                    else
                        uri = Uri.parse(Http.HTTP_ADDRESS_JA);

                    // If no app can handle the intent, startActivity throws and the empty catch
                    // ignores it, so the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e)
                {
                }
                break;
            case R.id.btnPrivacyPolicy:
                Activity_PrivacyPolicy.showPrivacyPolicy(this);
                break;
            case R.id.btnUpdate:
                // Falls through into default, which only breaks.
                Updates.checkForUpdates(this, true);
            default:
                break;
        }
    }
}
