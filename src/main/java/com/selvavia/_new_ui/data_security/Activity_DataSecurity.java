/*
 * Settings screen for an app lock: it turns the lock on and off, chooses the PIN, screen-lock or
 * password mode, and toggles fingerprint unlock, while static helpers track per-module unlock
 * state. The nested Security class loads these values from Settings into public fields, the
 * activity edits the fields, and save() writes them back. A click on a settings row first goes
 * through confirmSecurity. While the lock is on and not yet confirmed, that opens the confirmation
 * screen under REQ_UNLOCK, and onActivityResult replays the click through onClickAction. Unlock
 * flags and timestamps per module key live in Pref and expire after PASSWORD_EXPIRY minutes.
 */
package main.java.com.selvavia._new_ui.data_security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FingerprintHandler;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_DataSecurity extends ActivityEx {

    /**
     * Unlock lifetime in minutes. validateUnlockTime tests it with a strict greater-than, so a gap
     * of exactly 30 minutes still counts as unlocked.
     */
    private static final int PASSWORD_EXPIRY = 30;

    LinearLayout llEnableSecurity, llPIN, llScreenLock, llPassword, llFingerPrint;
    ImageView imgEnableSecurity, imgPIN, imgScreenLock, imgPassword, imgllFingerPrint;
    Security mSecurity;
    /**
     * Set after the confirmation screen succeeds, or on the first click while the lock is off.
     * From then on, clicks in this activity instance skip confirmation.
     */
    boolean mSecurityConfirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llEnableSecurity = findViewById(R.id.llEnableSecurity);
        imgEnableSecurity = findViewById(R.id.imgEnableSecurity);
        llPIN = findViewById(R.id.llPIN);
        imgPIN = findViewById(R.id.imgPIN);
        llScreenLock = findViewById(R.id.llScreenLock);
        imgScreenLock = findViewById(R.id.imgScreenLock);
        llPassword = findViewById(R.id.llPassword);
        imgPassword = findViewById(R.id.imgPassword);
        llFingerPrint = findViewById(R.id.llFingerPrint);
        imgllFingerPrint = findViewById(R.id.imgllFingerPrint);

        // init already calls refresh once, and startView below calls it again before drawing.
        mSecurity = Security.init(context);

        // The fingerprint row is shown only when the device reports fingerprint support, and the
        // screen-lock row only when PermissionManager.is21 is true.
        llFingerPrint.setVisibility(mSecurity.mHasFingerPrint ? View.VISIBLE : View.GONE);
        llScreenLock.setVisibility((!PermissionManager.is21())?View.GONE:View.VISIBLE);

        startView();
    }

    private void startView(){
        mSecurity.refresh();
        refreshView();
    }

    /**
     * Reads only the fields of mSecurity and never touches storage, so call refresh first when the
     * stored values may have changed. Dimmed rows stay clickable, because the alpha is purely
     * visual.
     */
    private void refreshView(){
        if (mSecurity.mStatus) {
            imgEnableSecurity.setImageResource(android.R.drawable.checkbox_on_background);
            llPIN.setAlpha(1);
            llScreenLock.setAlpha(1);
            llPassword.setAlpha(1);
        } else {
            imgEnableSecurity.setImageResource(android.R.drawable.checkbox_off_background);
            llPIN.setAlpha(0.5f);
            llScreenLock.setAlpha(0.5f);
            llPassword.setAlpha(0.5f);
        }

        // At most one radio button is on. A mode string that matches none of the three constants,
        // including "", leaves all of them off.
        imgPIN.setImageResource("APPLOCK_MODE_PIN".equals(mSecurity.mMode)
                        ? android.R.drawable.radiobutton_on_background
                        : android.R.drawable.radiobutton_off_background);

        imgScreenLock.setImageResource("APPLOCK_MODE_SCREEN".equals(mSecurity.mMode)
                ? android.R.drawable.radiobutton_on_background
                : android.R.drawable.radiobutton_off_background);

        imgPassword.setImageResource("APPLOCK_MODE_PASSWORD".equals(mSecurity.mMode)
                ? android.R.drawable.radiobutton_on_background
                : android.R.drawable.radiobutton_off_background);

        // Fingerprint unlock is dimmed when no mode is chosen or the mode is screen lock.
        if ("APPLOCK_MODE_SCREEN".equals(mSecurity.mMode)||"".equals(mSecurity.mMode)) {
            llFingerPrint.setAlpha(0.5f);
        } else {
            llFingerPrint.setAlpha(1);
        }
        imgllFingerPrint.setImageResource(!mSecurity.mFingerPrintUnlock
                ?android.R.drawable.checkbox_off_background
                :android.R.drawable.checkbox_on_background);

    }

    /**
     * All five settings rows must pass confirmSecurity before acting. Any other view id goes
     * straight to onClickAction, where the default branch opens the confirmation screen without a
     * mode extra.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llEnableSecurity:
            case R.id.llPIN:
            case R.id.llScreenLock:
            case R.id.llPassword:
            case R.id.llFingerPrint:
                if(!confirmSecurity(view.getId()))return;
                break;
        }
        onClickAction(view.getId());
    }

    /**
     * The enable toggle and the fingerprint toggle are saved here directly. The three mode rows
     * open the confirmation screen under request 10101, and their result reaches the else branch
     * of onActivityResult, which reloads the stored settings.
     */
    private void onClickAction(int id) {
        Intent intent = new Intent(context,Activity_DataSecurity_Confirm.class);
        switch(id){
            case R.id.llEnableSecurity:
                mSecurity.mStatus=!mSecurity.mStatus;
                mSecurity.save();
                refreshView();
                break;
            case R.id.llPIN:
                intent.putExtra("mode",Activity_DataSecurity_Confirm.MODE_NEW_PIN);
                startActivityForResult(intent, 10101);
                break;
            case R.id.llScreenLock:
                intent.putExtra("mode",Activity_DataSecurity_Confirm.MODE_NEW_SCREEN_LOCK);
                startActivityForResult(intent, 10101);
                break;
            case R.id.llPassword:
                intent.putExtra("mode",Activity_DataSecurity_Confirm.MODE_NEW_PASSWORD);
                startActivityForResult(intent, 10101);
                break;

            // The toggle flips only when every fingerprint check passed in refresh. Otherwise a
            // toast names the first failing check, in the order permission, enrolment, lock
            // screen. If only error() failed, no toast appears.
            case R.id.llFingerPrint:
                if(mSecurity.mUseFingerPrint){
                    mSecurity.mFingerPrintUnlock = !mSecurity.mFingerPrintUnlock;
                    mSecurity.save();
                    refreshView();
                }else{
                    if(!mSecurity.fingerprintHandler.hasPermission()) {
                        MsgHelper.ToastIt(Lang.getString(context,R.string.msg_fingerprint_permission));
                    }else if(!mSecurity.fingerprintHandler.usable()){
                        MsgHelper.ToastIt(Lang.getString(context,R.string.msg_fingerprint_not_registered));
                    }else if(!mSecurity.fingerprintHandler.secured()){
                        MsgHelper.ToastIt(Lang.getString(context,R.string.msg_fingerprint_enable_lockscreen_security));
                    }
                }
                break;
            default:
                startActivityForResult(intent, 10101);
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow ends through onBackPressed, which returns RES_CANCEL together with the
        // launching intent.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RES_CANCEL, getIntent());
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * REQ_UNLOCK carries the result of the confirmation screen; on success the click that asked for it
     * is replayed through viewID. Every other result, including the 10101 setup screens, reloads
     * the saved settings into the view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQ_UNLOCK){
            if(resultCode==RESULT_OK){
                mSecurityConfirmed=true;
                // With no result data, viewID stays 0, which falls into the default branch of
                // onClickAction and opens the confirmation screen again.
                int viewID = 0;
                if(data!=null)
                    viewID=data.getIntExtra("viewID",0);
                onClickAction(viewID);
            }
        }else
            startView();
    }

    /**
     * Returns false and starts confirmation only when the lock is on and not yet confirmed. With
     * the lock off it marks the session confirmed, so after a click enables the lock, the next
     * click on the PIN row goes through without a prompt.
     */
    private boolean confirmSecurity(int id){
        if(!mSecurityConfirmed&&mSecurity.mStatus){
            Intent intent = new Intent(context, Activity_DataSecurity_Confirm.class);
            intent.putExtra("mode",Activity_DataSecurity_Confirm.MODE_CONFIRM);
            intent.putExtra("viewID",id);
            startActivityForResult(intent,REQ_UNLOCK);
            return false;
        }else mSecurityConfirmed=true;
        return true;
    }

    // Helper
    public static class Security{
        protected Settings settings;
        public Boolean mStatus = false;
        public String mMode = "";
        public String mPassword = "";
        public Boolean mFingerPrintUnlock = false;
        public boolean mHasFingerPrint = false;
        public boolean mUseFingerPrint = false;
        Context mContext;
        FingerprintHandler fingerprintHandler;

        protected Security(Context ctx){
            this.mContext=ctx;
            settings = new Settings(mContext, Db);
            fingerprintHandler = new FingerprintHandler(mContext);
        }

        public static Security init(Context ctx){
            Security s = new Security(ctx);
            s.refresh();
            return s;
        }

        /**
         * Missing keys fall back to their disabled values, and a null mode or password becomes ""
         * before decryption. Exceptions are swallowed, so a failure part way keeps the earlier
         * fields updated and the later ones unchanged. For example, a throw in decryptContent
         * leaves mHasFingerPrint holding its previous value.
         */
        public void refresh() {
            try {
                this.mStatus = "APPLOCK_STATUS_ENABLED".equals(settings.getSetting("APPLOCK_STATUS", "APPLOCK_STATUS_DISABLED"));
                this.mMode = settings.getSetting("APPLOCK_MODE", "");
                this.mMode = (this.mMode==null)?"":this.mMode;
                this.mFingerPrintUnlock = "APPLOCK_USE_FINGERPRINT_ENABLED".equals(settings.getSetting("APPLOCK_USE_FINGERPRINT", "APPLOCK_USE_FINGERPRINT_DISABLED"));
                this.mPassword = settings.getSetting("APPLOCK_PASSWORD", "");
                this.mPassword = (this.mPassword==null)?"":this.mPassword;
                this.mPassword = MEMOcard.decryptContent(this.mPassword);

                // mHasFingerPrint only controls row visibility. mUseFingerPrint also needs
                // permission, an enrolled finger, a secured lock screen and no handler error, and
                // it decides whether the toggle may flip.
                this.mHasFingerPrint=fingerprintHandler.useFingerPrint()&&fingerprintHandler.hasFingerPrint();
                this.mUseFingerPrint=this.mHasFingerPrint&&fingerprintHandler.hasPermission()&&fingerprintHandler.usable()&&fingerprintHandler.secured()&&!fingerprintHandler.error();

            } catch (Exception e) {
            }
        }

        /**
         * Writes all four keys, with the password encrypted, then calls lockModules, so any
         * settings change forces each module to be unlocked again. A swallowed exception can leave
         * only some keys written.
         */
        public void save(){
            try {
                settings.setSetting("APPLOCK_STATUS", this.mStatus ? "APPLOCK_STATUS_ENABLED" : "APPLOCK_STATUS_DISABLED");
                settings.setSetting("APPLOCK_MODE", this.mMode);
                settings.setSetting("APPLOCK_USE_FINGERPRINT", this.mFingerPrintUnlock?"APPLOCK_USE_FINGERPRINT_ENABLED":"APPLOCK_USE_FINGERPRINT_DISABLED");
                settings.setSetting("APPLOCK_PASSWORD", MEMOcard.encryptContent(this.mPassword));
                lockModules(mContext);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Builds a fresh Security on each call, so it reads storage every time, and returns false if
     * that throws.
     */
    public static boolean securityEnabled(Context ctx){
        try{
            return Activity_DataSecurity.Security.init(ctx).mStatus;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean diaryUnlocked(Context ctx){
        return moduleUnlocked(ctx,"DIARY");
    }
    public static boolean memopadUnlocked(Context ctx){
        return moduleUnlocked(ctx,"MEMOPAD");
    }
    public static void unlockedDiary(Activity act, boolean showMsg){
        tryUnlockModule(act,"DIARY",showMsg);
    }
    public static void unlockedMemopad(Activity act, boolean showMsg){
        tryUnlockModule(act,"MEMOPAD",showMsg);
    }
    /**
     * Uses the same request code as confirmSecurity, so the calling activity must handle REQ_UNLOCK
     * itself.
     */
    public static void tryUnlockModule(Activity act,String key,boolean showMsg){
        try {
            act.startActivityForResult(getUnlockModuleIntent(act, key, showMsg), REQ_UNLOCK);
        }catch(Exception ex){

            Log.e("tryUnlockModule",ex.toString());
        }
    }

    /**
     * MODE_CONFIRM with UNLOCK and MODULE tells the confirmation screen which module key to
     * unlock, and VOICE carries showMsg. Returns null only when building the intent throws.
     */
    public static Intent getUnlockModuleIntent(Activity act,String key,boolean showMsg){
        try {
            Intent intent = new Intent(act,Activity_DataSecurity_Confirm.class);
            intent.putExtra("mode",Activity_DataSecurity_Confirm.MODE_CONFIRM);
            intent.putExtra("UNLOCK",true);
            intent.putExtra("MODULE",key);
            intent.putExtra("VOICE",showMsg);
            return intent;
        }catch(Exception ex){
            Log.e("tryUnlockModule",ex.toString());
        }
        return null;
    }

    /**
     * Clears the flag and timestamp for DIARY and MEMOPAD only. These use the same "UNLOCKED_" +
     * key and "UNLOCKED_LAST_" + key names as unlockModule, so any other key is left as it was.
     */
    public static void lockModules(Context ctx){
        try {
            Pref.init(ctx).setBoolean("UNLOCKED_DIARY", false);
            Pref.init(ctx).setString("UNLOCKED_LAST_DIARY", "");
            Pref.init(ctx).setBoolean("UNLOCKED_MEMOPAD", false);
            Pref.init(ctx).setString("UNLOCKED_LAST_MEMOPAD", "");
        }catch (Exception ex){
            Log.e("unlockModule",ex.toString());
        }
    }

    /**
     * Sets the flag and stamps the current time, which starts the window that validateUnlockTime
     * checks.
     */
    public static void unlockModule(Context ctx,String key){
        try {
            Pref.init(ctx).setBoolean("UNLOCKED_" + key, true);
            Pref.init(ctx).setString("UNLOCKED_LAST_" + key, DateUtils.getDateTimeStr());
        }catch (Exception ex){
            Log.e("unlockModule",ex.toString());
        }
    }

    /**
     * Returns true without reading Pref when the lock is off or no mode is set. Otherwise the
     * module counts as unlocked only if its flag is set and its timestamp passes
     * validateUnlockTime. Any exception yields false, which means locked.
     */
    public static boolean moduleUnlocked(Context ctx,String key){
        try {
            Security security = Activity_DataSecurity.Security.init(ctx);
            if (!security.mStatus || "".equals(security.mMode))
                return true;

            boolean unlocked = Pref.init(ctx).getBoolean("UNLOCKED_"+key,false);
            if(unlocked){
                return validateUnlockTime(ctx,key);
            }
            return unlocked;
        }catch (Exception ex){
            Log.e("moduleUnlocked",ex.toString());
        }
        return false;
    }

    /**
     * A sliding window: each successful check rewrites the stamp to now, so the limit counts from
     * the last check, not from the unlock. Unlocked at 10:00 and checked at 10:20, the stamp
     * becomes 10:20. A check at 10:45 sees 25 minutes and passes; a check at 11:20 instead sees
     * 35, clears both prefs and returns false. An empty stamp gives false even when the flag is
     * set.
     */
    public static boolean validateUnlockTime(Context ctx,String key){
        try{
            String lastUnlocked = Pref.init(ctx).getString("UNLOCKED_LAST_"+key,"");
            lastUnlocked =  lastUnlocked==null?"":lastUnlocked;
            if(lastUnlocked.equals(""))
                return false;

            // The absolute difference means a stamp in the future is also judged by its distance
            // from now.
            if(DateUtils.diffInMinutesAbs(DateUtils.getDateTime(lastUnlocked),DateUtils.getDateTime())>PASSWORD_EXPIRY){
                Pref.init(ctx).setBoolean("UNLOCKED_"+key,false);
                Pref.init(ctx).setString("UNLOCKED_LAST_"+key,"");
                return false;
            }
            Pref.init(ctx).setString("UNLOCKED_LAST_"+key,DateUtils.getDateTimeStr());
            return true;
        }catch (Exception ex){
            Log.e("validateUnlockTime",ex.toString());
        }
        return false;
    }
}
