/*
 * Hosts a login screen that shows one of three fragments in frame_content: profile editing,
 * sign-in or sign-up. The starting fragment is chosen from stored settings: a stored email
 * together with status "IN" opens the profile, and anything else opens sign-in. The skip button
 * and back press both store P_LOGIN_REQUEST_SKIPPED and close the screen. The static helpers serve
 * avatar bitmaps from a cache file with a download fallback, and decide when a missing phone
 * number should relaunch this activity with the FORCE and SHOW_WARNING extras. Activity results
 * are forwarded to whichever fragment is currently shown.
 */
package main.java.com.selvavia._new_ui.module_login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.johnnysapp.R;

import java.io.File;
import java.io.FileOutputStream;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.initial_wizard.FragmentEx;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class Activity_Login extends AppCompatActivity implements Interface_Fragment {

    @Override
    public Activity_Login getMain() {
        return this;
    }

    /**
     * Fragment selectors passed to drawFragment and updateMenu.
     */
    private final static int VIEW_MODE_PREVIEW = 0, VIEW_MODE_SIGNIN = 1, VIEW_MODE_SIGNUP = 2;
    private Context context;
    Settings settings;
    SQLiteDatabase Db;

    FragmentEx fragmentView;
    private Button btnSkip;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateMenu does nothing before the menu
     * exists.
     */
    private Menu mainMenu = null;
    private View pbProgress, frame_content;
    /**
     * Set only once in onCreate, so it always holds the starting mode. The drawFragment parameter
     * of the same name shadows it.
     */
    private int VIEW_MODE = VIEW_MODE_PREVIEW;
    /**
     * Source codes for phone warnings; each one is appended to the P_LOGIN_REQUEST_SKIPPED key,
     * e.g. WR_FROM_TODO gives "P_LOGIN_REQUEST_SKIPPED2".
     */
    public static final int WR_FROM_GRP = 1, WR_FROM_TODO = 2, WR_FROM_MSG = 3, WR_FROM_SHARE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Keeps the first application context stored by any screen and only fills it when empty.
        ActivityEx.appContext = (ActivityEx.appContext == null) ? getApplicationContext() : ActivityEx.appContext;
        Db = ActivityEx.createDb(this);
        settings = new Settings(this, Db);
        // Without a true FORCE extra, a stored P_REQUEST_SKIPPED closes the screen before any
        // layout is set; the return stops the view lookups below.
        if (!getIntent().getBooleanExtra("FORCE", false))
            if (settings.getSettingBoolean("P_REQUEST_SKIPPED", false)) {
                finish();
                return;
            }
        setContentView(R.layout.__activity_login_main);
        btnSkip = findViewById(R.id.btnSkip);
        pbProgress = findViewById(R.id.pbProgress);
        frame_content = findViewById(R.id.frame_content);
        // Once login has been skipped, the skip button stays hidden on later visits.
        btnSkip.setVisibility(settings.getSettingBoolean("P_LOGIN_REQUEST_SKIPPED", false) ? View.GONE : View.VISIBLE);


        VIEW_MODE = getInitialViewID();
        drawFragment(VIEW_MODE);
        // Only one message is shown: a missing email asks to register, otherwise a missing phone
        // asks for a number, and when both are stored nothing appears.
        if (getIntent().getBooleanExtra("SHOW_WARNING", false)) {
            String email = Settings.getString(context, ActivityEx.Db, "P_EMAIL");
            String phone = Settings.getString(context, ActivityEx.Db, "P_PHONE");
            if (email == null || email.equals(""))
                showAMessage(Lang.getString(context, R.string.msg_please_register));
            else if (phone == null || phone.equals(""))
                showAMessage(Lang.getString(context, R.string.msg_please_update_phone_number));
        }
        settings.getSettingBoolean("P_REQUEST_SKIPPED", !false);
    }

    /**
     * Profile preview needs both a non-empty P_EMAIL and P_STATUS equal to "IN", which the profile
     * update writes on success; e.g. an email with status "OUT" still opens sign-in.
     */
    private int getInitialViewID() {
        if (TextUtils.isEmpty(Settings.getString(context, ActivityEx.Db, "P_EMAIL")) || !TextUtils.equals(Settings.getString(context, ActivityEx.Db, "P_STATUS"), "IN"))
            return VIEW_MODE_SIGNIN;
        return VIEW_MODE_PREVIEW;
    }

    public void drawSignUp() {
        drawFragment(VIEW_MODE_SIGNUP);
    }

    public void drawSignIn() {
        drawFragment(VIEW_MODE_SIGNIN);
    }

    /**
     * Swaps the hosted fragment and retitles the skip button to match the chosen mode.
     */
    private void drawFragment(int VIEW_MODE) {
        final Bundle bundle = new Bundle();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        updateMenu(VIEW_MODE);
        // The Up arrow appears only when drawing sign-in from a screen that started in another
        // mode. Because the field never changes after onCreate, this means a session that started
        // on the profile preview.
        getSupportActionBar().setDisplayHomeAsUpEnabled(VIEW_MODE == VIEW_MODE_SIGNIN && VIEW_MODE != this.VIEW_MODE);

        switch (VIEW_MODE) {
            case VIEW_MODE_PREVIEW:
                fragmentView = new Fragment_Edit_Profile();
                btnSkip.setText(Lang.getString(context, R.string.action_close));
                break;
            case VIEW_MODE_SIGNIN:
                fragmentView = new Fragment_SignIn();
                btnSkip.setText(Lang.getString(context, R.string.action_skip_sign_in));
                break;
            case VIEW_MODE_SIGNUP:
                fragmentView = new Fragment_SignUp();
                btnSkip.setText(Lang.getString(context, R.string.action_skip_sign_up));
                break;
        }
        // Each fragment gets a fresh, empty argument bundle.
        fragmentView.setArguments(bundle);
        FragmentTransaction transAdd = fragmentManager.beginTransaction();
        // replace keeps one fragment in frame_content, and nothing is put on the back stack, so
        // onBackPressed alone decides what Back does.
        transAdd.replace(R.id.frame_content, fragmentView, fragmentView.TAG);
        transAdd.commit();
    }

    /**
     * Rebuilds the action bar menu: only the profile preview inflates R.menu.__base, and sign-in
     * and sign-up leave it empty.
     */
    private void updateMenu(int VIEW_MODE) {
        if (mainMenu != null) {
            mainMenu.clear();

            int menuId = 0;
            switch (VIEW_MODE) {
                case VIEW_MODE_PREVIEW:
                    menuId = R.menu.__base;
                    break;
                case VIEW_MODE_SIGNIN:
                    break;
                case VIEW_MODE_SIGNUP:
                    break;
            }

            if (menuId != 0)
                getMenuInflater().inflate(menuId, mainMenu);
        }
    }

    /**
     * The skip button records the skip, reports RESULT_OK with an empty intent, and closes.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSkip:
                settings.setSettingBoolean("P_LOGIN_REQUEST_SKIPPED", true);
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        // Uses the starting mode, since the field is not updated when later fragments are drawn.
        updateMenu(VIEW_MODE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch ends by returning false.
        switch (item.getItemId()) {
            case R.id.action_addQuick:
                Activity_Base.startQuickScribble(this);
                break;
            case R.id.action_dial:
                CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL, "", "", "", "", "", "", "", null);
                break;
            case R.id.action_whatsapp:
                // getLaunchIntentForPackage returns null when that app isn't installed, and then
                // nothing happens.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                if (intent != null) {
                    // We found the activity now start the activity
                    this.startActivity(intent);
                }
                break;
            // The Up arrow, shown by drawFragment, leads back to sign-in.
            case android.R.id.home:
                drawSignIn();
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Any failure while hiding the keyboard focus is ignored so that destruction still reaches
        // super.onDestroy.
        try {
            EditFx.hideFocus(this, this.getCurrentFocus());
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from sign-up returns to sign-in; anywhere else it marks login as skipped and
        // closes. The fragments' TAG text is read before they have a context, so it is empty;
        // their iTAG names them.
        if (fragmentView.iTAG == R.string.action_sign_up)
            drawSignIn();
        else {
            // The flag is written before finishing, so the skip button is hidden on the next
            // visit.
            settings.setSettingBoolean("P_LOGIN_REQUEST_SKIPPED", true);
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {
        // Cross-fades the form and the spinner; each visibility is set at once and again at
        // animation end, so the final state holds even if the fade is cut short.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        frame_content.setVisibility(show ? View.GONE : View.VISIBLE);
        frame_content.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                frame_content.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        pbProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        pbProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pbProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showAMessage(String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setNegativeButton(R.string.action_ok, null)
                .show()
        ;
    }


    /**
     * Returns a bitmap in this order: the cached "avatar" file, then the P_AVATAR name fetched
     * from Http.HTTP_AVATAR and cached, then the R.drawable.wmv resource. An empty name,
     * "default.png", a failed fetch or any exception falls back to the resource.
     */
    public static Bitmap getAvatar(Context context) {
        Bitmap bitmap;
        try {
            File avatarFile = new File(context.getCacheDir(), "avatar");
            // Fragment_Edit_Profile moves a newly uploaded image to this same path.
            if (avatarFile.exists() && avatarFile.isFile()) {
                // A cached file takes priority over P_AVATAR, so a newer server name is not
                // fetched while the file exists.
                bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
            } else {
                String avatar = Settings.getString(context, ActivityEx.Db, "P_AVATAR");
                if (!TextUtils.isEmpty(avatar) && !TextUtils.equals(avatar, "default.png")) {
                    bitmap = Firebase_MessagingService.getBitmapfromUrl(Http.HTTP_AVATAR + avatar);
                    if (bitmap != null)
                        saveBitmap(bitmap, avatarFile);
                } else
                    bitmap = null;

                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wmv);
            }
        } catch (Exception ex) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wmv);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as JPEG at quality 90; a null bitmap writes nothing, and errors are only
     * logged, so callers can't tell whether it succeeded.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            } finally {
                // The finally block closes the stream even when compress throws.
                fOut.close();
            }
        } catch (Exception e) {
            Log.e("saveBitmap", e.toString());
        }
    }


    /**
     * True only when the stored phone is empty and either the source is WR_FROM_SHARE or that
     * source's skip flag is unset. E.g. from WR_FROM_TODO with no phone gives true once and false
     * after the flag "P_LOGIN_REQUEST_SKIPPED2" is stored, while WR_FROM_SHARE stays true until a
     * phone is saved. Exceptions give false.
     */
    public static boolean checkPhoneWarning(Context context, int from) {
        boolean flag = false;
        try {
            String phone = Settings.getString(context, ActivityEx.Db, "P_PHONE");
            if (phone == null || phone.equals(""))
                flag = (
                        from == WR_FROM_SHARE
                                ||
                                !Settings.getBoolean(context, ActivityEx.Db, "P_LOGIN_REQUEST_SKIPPED" + String.valueOf(from), false)
                );
        } catch (Exception ex) {
        }
        return flag;
    }

    /**
     * Returns false after opening the warning screen and true otherwise, including when an
     * exception is thrown.
     */
    public static boolean checkPhoneWarningAndShow(Context context, int from) {
        try {
            if (checkPhoneWarning(context, from)) {
                Intent intent = new Intent(context, Activity_Login.class);
                // FORCE bypasses the P_REQUEST_SKIPPED early exit in onCreate, and SHOW_WARNING
                // makes it show the register or phone message.
                intent.putExtra("FORCE", true);
                intent.putExtra("SHOW_WARNING", true);
                context.startActivity(intent);
                // Storing the per-source flag limits the warning to once per source, except
                // WR_FROM_SHARE, which ignores it.
                Settings.setBoolean(context, ActivityEx.Db, "P_LOGIN_REQUEST_SKIPPED" + String.valueOf(from), true);
                return false;
            }
        } catch (Exception ex) {

        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Lets the hosted fragment handle results delivered to this activity, such as camera
            // and gallery picks. Its exceptions are printed, so super still runs.
            fragmentView.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
