/*
 * Shows a license notice screen that explains why the app may not run or will soon expire, and
 * returns a result to the activity that started it. onCreate picks one message from the
 * LicenseManager checks in priority order and fills in its placeholders. It then shows either a
 * Continue button, when the app may still run, or a Close button. Continue sets RESULT_OK, while
 * Close, back, or any exception during setup set RESULT_CANCELED, so the caller can tell whether
 * to proceed.
 */
package main.java.com.selvavia._new_ui.license;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Activity_ExpiryNotice extends Activity implements View.OnClickListener
{
    private TextView tvInfoAppName;
    private TextView tvInfoNotice;

    private Button btnUpdate, btnClose, btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiry_notice);

        try
        {
            //Init UI
            tvInfoAppName = (TextView) findViewById(R.id.tvInfoAppName);
            tvInfoNotice = (TextView) findViewById(R.id.tvInfoNotice);

            btnUpdate = (Button) findViewById(R.id.btnUpdate);
            btnClose = (Button) findViewById(R.id.btnClose);
            btnContinue = (Button) findViewById(R.id.btnContinue);

            //App Info
            tvInfoAppName.setText(Lang.getString(getApplicationContext(),R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName + " [" + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode + "]");

            //App License Notice
            String noticeText = "";
            // Checks run in priority order and only the first match sets the text; if none match,
            // the notice stays empty.
            if(!LicenseManager.allowAppToRun())
            {
                noticeText = Lang.getString(getApplicationContext(),R.string.msg_app_too_old);
            }
            else if (LicenseManager.hasDateErrors(this))
            {
                noticeText = Lang.getString(getApplicationContext(),R.string.msg_app_time_invalid);
            }
            else if (LicenseManager.mustUpdate(this))
            {
                noticeText = Lang.getString(getApplicationContext(),R.string.msg_app_too_old);
            }
            else if (LicenseManager.isAboutToExpire(this,false))
            {
                // Days left is limit minus days elapsed. For example, limit 30 and diffDays 27
                // gives 3, which uses msg_app_expiry1 with {x} replaced by 3; a value of 1 or less
                // uses msg_app_expiry2.
                long remainingDays = LicenseManager.limit() - LicenseManager.diffDays();
                if(remainingDays > 1) {
                    noticeText = Lang.getString(getApplicationContext(),R.string.msg_app_expiry1).replace("{appname}", Lang.getString(getApplicationContext(), R.string.app_name)).replace("{x}", String.valueOf(remainingDays));
                }
                else {
                    noticeText = Lang.getString(getApplicationContext(),R.string.msg_app_expiry2).replace("{appname}", Lang.getString(getApplicationContext(), R.string.app_name));
                }
            }

            // Resolves {appname} for every branch, including those above that did not replace it
            // themselves.
            noticeText = noticeText.replace("{appname}", Lang.getString(getApplicationContext(), R.string.app_name));
            tvInfoNotice.setText(Html.fromHtml(noticeText));

            //Button Features
            btnContinue.setVisibility((LicenseManager.allowAppToRun() && !LicenseManager.hasDateErrors(this) && !LicenseManager.mustUpdate(this)) ? View.VISIBLE : View.GONE);

            // Exactly one of Continue and Close is shown and wired. Update is wired in both cases
            // so the store page is always reachable.
            if(btnContinue.getVisibility() == View.VISIBLE)
            {
                btnContinue.setOnClickListener(this);
                btnClose.setVisibility(View.GONE);
            }
            else
            {
                btnClose.setVisibility(View.VISIBLE);
                btnClose.setOnClickListener(this);
            }
            btnUpdate.setOnClickListener(this);


        }
        catch (Exception e)
        {
            // Any failure during setup closes the screen as cancelled.
            onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnUpdate:
                // Opens the store listing for this package through the market: scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                break;
            case R.id.btnContinue:
                // Visibility is rechecked so RESULT_OK is returned only when continuing is
                // allowed.
                if(btnContinue.getVisibility() == View.VISIBLE){
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case R.id.btnClose:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before finishing so the caller receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }
}
