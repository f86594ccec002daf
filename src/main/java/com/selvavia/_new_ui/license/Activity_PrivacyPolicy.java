/*
 * Shows either the privacy policy with accept and decline buttons or a data-collection consent
 * prompt, chosen by the VIEW_MODE intent extra, and stores the answers as boolean settings in the
 * app database. Policy mode first shows a bundled HTML page for the user's language. If online, it
 * then loads the remote page, falling back to the local copy on load errors, and pull-to-refresh
 * repeats this. Static helpers let other screens launch either mode with request code 11000 and
 * read back the flags P_PRIVACY_ACCEPTED, P_PRIVACY_DC_ASKED and P_PRIVACY_DC_ACCEPTED.
 */
package main.java.com.selvavia._new_ui.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class Activity_PrivacyPolicy extends Activity implements View.OnClickListener {
    /**
     * These paths are static and reassigned in each onCreate with a language folder, so the most
     * recently created instance decides them for all.
     */
    private static String PAGE_PATH = "file:///android_asset/privacy_policy/";
    private static String PAGE_HOME_PP = "privacy_policy.html";
    private static String PAGE_HOME_DC = "privacy_policy_data_collection.html";
    /**
     * Remote copy of the policy, loaded over the local page when a connection is available.
     */
    private static final String PAGE_URL_PP = "https://app-vendor.example/privacy-policy.html?template=content&tmpl=component";

    /**
     * Intent extra key; its value, _VIEW_MODE_PP or _VIEW_MODE_DC, selects which panel onCreate
     * shows.
     */
    public static final String _VIEW_MODE = "VIEW_MODE";

    public static final String _VIEW_MODE_PP = "PRIVACY_POLICY";
    public static final String _VIEW_MODE_DC = "DATA_COLLECTION";

    SwipeRefreshLayout slPrivacyPolicy;
    LinearLayout llAccept;
    WebView wvPrivacyPolicy;
    Button btnDontAccept, btnAccept;

    LinearLayout llDataCollection;
    WebView wvDataCollection;
    CheckBox cbAllow;
    Button btnSkip, btnOK;

    //DB & Settings
    SQLiteDatabase Db;
    Settings settings;

    //View Mode
    String VIEW_MODE = _VIEW_MODE_PP;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_privacy_policy);

        //Page Path
        String lcl_Lang = Pref.init(this).getString("LANG", "en");
        // Falls back to "en" when the stored language is null or empty. For example, "de" gives
        // privacy_policy/de/privacy_policy.html under the asset folder.
        lcl_Lang = lcl_Lang==null || "".equals(lcl_Lang)?"en":lcl_Lang;

        PAGE_PATH = "file:///android_asset/privacy_policy/" + lcl_Lang + "/";
        PAGE_HOME_PP =  PAGE_PATH + "privacy_policy.html";
        PAGE_HOME_DC =  PAGE_PATH + "privacy_policy_data_collection.html";

        //Init
        slPrivacyPolicy = (SwipeRefreshLayout) findViewById(R.id.slPrivacyPolicy);

        llAccept = (LinearLayout) findViewById(R.id.llAccept);
        wvPrivacyPolicy = (WebView) findViewById(R.id.wvPrivacyPolicy);
        btnDontAccept = (Button) findViewById(R.id.btnDontAccept);
        btnAccept = (Button) findViewById(R.id.btnAccept);

        llDataCollection = (LinearLayout) findViewById(R.id.llDataCollection);
        wvDataCollection = (WebView) findViewById(R.id.wvDataCollection);
        cbAllow = (CheckBox) findViewById(R.id.cbAllow);
        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnOK = (Button) findViewById(R.id.btnOK);

        //Database
        Db = ActivityEx.createDb(this);
        // The consent flags are read and written through this settings object backed by the
        // database.
        settings = new Settings(this, Db);

        //Get View Mode
        VIEW_MODE = getIntent().getStringExtra(_VIEW_MODE);

        // Any mode other than DATA_COLLECTION shows the policy, and only the policy panel gets
        // pull-to-refresh.
        if(VIEW_MODE.equals(_VIEW_MODE_DC))
        {
            prepareForDataCollection();
        }
        else
        {
            prepareForPrivacyPolicy();

            slPrivacyPolicy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh reruns the whole setup, loading the local page and then the remote
                    // page again.
                    prepareForPrivacyPolicy();
                }
            });
        }
    }

    private void prepareForPrivacyPolicy(){
        try {
            llDataCollection.setVisibility(View.GONE);

            slPrivacyPolicy.setVisibility(View.VISIBLE);
            // The accept bar is hidden once the policy has been accepted, which turns this into a
            // read-only view that back can close.
            llAccept.setVisibility(settings.getSettingBoolean("P_PRIVACY_ACCEPTED", false) ? View.GONE : View.VISIBLE);

            wvPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
            wvPrivacyPolicy.getSettings().setAllowUniversalAccessFromFileURLs(true);
            wvPrivacyPolicy.getSettings().setAllowFileAccessFromFileURLs(true);

            wvPrivacyPolicy.getSettings().setAppCacheEnabled(true);

            wvPrivacyPolicy.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // While the local page finishes, the spinner keeps running because the
                        // remote load started below is still pending; any other URL stops it.
                        if (!url.equalsIgnoreCase(PAGE_HOME_PP))
                            slPrivacyPolicy.setRefreshing(false);
                    }catch (Exception ex){}

                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    // On any load error, for example losing the connection mid-load, the view
                    // falls back to the bundled page, clears the WebView cache and stops the
                    // spinner.
                    wvPrivacyPolicy.loadUrl(PAGE_HOME_PP);
                    wvPrivacyPolicy.clearCache(true);
                    slPrivacyPolicy.setRefreshing(false);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            });

            //First load local page
            wvPrivacyPolicy.loadUrl(PAGE_HOME_PP);

            // When offline, setup stops here with only the local page shown.
            if(!Http.isConnectingToInternet(this)){
                slPrivacyPolicy.setRefreshing(false);
                return;
            }

            //Load Remote page
            wvPrivacyPolicy.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            slPrivacyPolicy.setRefreshing(true);
            wvPrivacyPolicy.loadUrl(PAGE_URL_PP);

        } catch (Exception ex){}

    }

    private void prepareForDataCollection(){
        try {
            slPrivacyPolicy.setVisibility(View.GONE);

            llDataCollection.setVisibility(View.VISIBLE);

            wvDataCollection.getSettings().setJavaScriptEnabled(true);
            wvDataCollection.getSettings().setAllowUniversalAccessFromFileURLs(true);
            wvDataCollection.getSettings().setAllowFileAccessFromFileURLs(true);

            wvDataCollection.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // History is cleared after each load so the consent page keeps no back
                    // navigation.
                    wvDataCollection.clearHistory();

                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    // Errors reload the bundled consent page.
                    wvDataCollection.loadUrl(PAGE_HOME_DC);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            wvDataCollection.loadUrl(PAGE_HOME_DC);

            // The consent box starts checked, with OK enabled to match.
            cbAllow.setChecked(true);
            btnOK.setEnabled(true);

        } catch (Exception ex){}

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSkip:
                // Skip records that the question was asked but consent was refused, so
                // isPrivacyPolicyDCAsked returns true and isPrivacyPolicyDCAccepted returns false.
                settings.setSettingBoolean("P_PRIVACY_DC_ASKED", true);
                settings.setSettingBoolean("P_PRIVACY_DC_ACCEPTED", false);

                finish();

                break;
            case R.id.btnOK:

                settings.setSettingBoolean("P_PRIVACY_DC_ASKED", true);
                settings.setSettingBoolean("P_PRIVACY_DC_ACCEPTED", true);

                finish();

                break;
            case R.id.cbAllow:

                // Keeps OK enabled only while the box is checked.
                btnOK.setEnabled(cbAllow.isChecked());

                break;
            case R.id.btnAccept:

                settings.setSettingBoolean("P_PRIVACY_ACCEPTED", true);

                finish();

                break;
            case R.id.btnDontAccept:

                // Declining stores false and closes the screen; callers can then check
                // isPrivacyPolicyAccepted.
                settings.setSettingBoolean("P_PRIVACY_ACCEPTED", false);

                finish();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //================== Custom Methods ======================
    @Override
    public void onBackPressed() {
        // Back closes the screen only in policy mode after acceptance. In the data-collection
        // prompt, or before accepting, back does nothing, so a button choice is required.
        if(VIEW_MODE.equals(_VIEW_MODE_PP) && llAccept.getVisibility() == View.GONE)
            finish();

    }

    // ================== Data ======================
    //Show Privacy Policy from other activities/places
    public static void showPrivacyPolicy(Activity activity){
        try {
            Intent intent = new Intent(activity, Activity_PrivacyPolicy.class);
            intent.putExtra(_VIEW_MODE, Activity_PrivacyPolicy._VIEW_MODE_PP);
            // Both modes use request code 11000, so a caller's onActivityResult cannot tell them
            // apart by code.
            activity.startActivityForResult(intent, 11000);
        } catch (Exception ex){}
    }

    //Check if privacy policy has been accepyed before
    public static boolean isPrivacyPolicyAccepted (Context context){
        try {
            // Opens a database handle on each call, and any exception reads as not accepted.
            return Settings.getBoolean(context, ActivityEx.createDb(context), "P_PRIVACY_ACCEPTED", false);
        } catch (Exception ex){ return false; }
    }

    //Show Data Collection prompt from other activities/places
    public static void showPrivacyPolicyDC(Activity activity){
        try {
            Intent intent = new Intent(activity, Activity_PrivacyPolicy.class);
            intent.putExtra(_VIEW_MODE, Activity_PrivacyPolicy._VIEW_MODE_DC);
            activity.startActivityForResult(intent, 11000);
        } catch (Exception ex){}
    }

    //Check if data collection is asked before
    public static boolean isPrivacyPolicyDCAsked (Context context){
        try {
            // Any exception reads as not asked, which would lead callers to show the prompt again.
            return Settings.getBoolean(context, ActivityEx.createDb(context), "P_PRIVACY_DC_ASKED", false);
        } catch (Exception ex){ return false; }
    }

    //Check if data collection is accepted before
    public static boolean isPrivacyPolicyDCAccepted (Context context){
        try {
            // Any exception reads as not accepted.
            return Settings.getBoolean(context, ActivityEx.createDb(context), "P_PRIVACY_DC_ACCEPTED", false);
        } catch (Exception ex){ return false; }
    }
}
