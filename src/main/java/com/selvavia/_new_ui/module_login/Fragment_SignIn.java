/*
 * Shows a sign-in form, fills in the email from the stored P_EMAIL setting or the device's first
 * account, checks the input on the UI thread and sends a login request from a background
 * AsyncTask. The reply is read either as JSON with a status field or as plain text that starts
 * with "success", with any text after the first colon kept as the message. On success,
 * onPostExecute writes the profile fields from the reply into Settings, deletes the cached avatar
 * file, calls Store.Writer.read_refer and finishes the login activity; on failure it shows the
 * message. The mAuthTask field is shared by attemptLogin and the task callbacks and lets only one
 * request run at a time. The host activity is cast to both Interface_Fragment and Activity_Login,
 * so it must be both.
 */
package main.java.com.selvavia._new_ui.module_login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.AccountHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.initial_wizard.FragmentEx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.json.JSONObject;

public class Fragment_SignIn extends FragmentEx implements View.OnClickListener {

    /**
     * Host activity, set in onAttach; onClick uses it to switch to the sign-up form.
     */
    Interface_Fragment mMainInterface;

    public Fragment_SignIn() {
        super();
        // iTAG holds the title string id and TAG its localized text; TAG also prefixes the log tag
        // in initView.
        iTAG = R.string.action_sign_in;
        TAG = Lang.getString(context, R.string.action_sign_in);
    }

    /**
     * Replaces both the title id and its text, so the two stay in step.
     */
    public void setTag(int tid) {
        iTAG = tid;
        TAG = Lang.getString(context, tid);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        Db = ActivityEx.Db;
        // Throws ClassCastException if the host activity does not implement Interface_Fragment.
        mMainInterface = (Interface_Fragment) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent; init then needs both view and context set, so
        // onAttach must already have run.
        view = inflater.inflate(R.layout.__activity_login_signin, null);
        init();
        return view;
    }

    @Override
    public void refresh(Bundle options) {
        super.refresh(options);
        // Re-running init rebinds the views and reads the stored email again.
        init();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each field is cleared in its own try, because both are null until initView has run and
        // one failure must not skip the other.
        try {
            edEmail.setError(null);
        } catch (Exception ex) {
        }
        try {
            edPWD.setError(null);
        } catch (Exception ex) {
        }
    }

    private void init() {
        // Called before the view is inflated or the fragment is attached, it restarts the app
        // through PermissionManager instead of binding views.
        if (view == null || context == null) {
            PermissionManager.restartApp(ActivityEx.appContext);
            return;
        }
        initTitle();
        initView();
    }

    /**
     * Assigned in initView and null until then.
     */
    private EditText edEmail, edPWD;
    private Button btnForgotPwd, btnSignIn, btnRegisterNow;

    public void initView() {
        try {
            edEmail = view.findViewById(R.id.edEmail);
            edPWD = view.findViewById(R.id.edPWD);
            btnForgotPwd = view.findViewById(R.id.btnForgotPwd);
            btnSignIn = view.findViewById(R.id.btnSignIn);
            btnRegisterNow = view.findViewById(R.id.btnRegisterNow);
            btnForgotPwd.setOnClickListener(this);
            btnSignIn.setOnClickListener(this);
            btnRegisterNow.setOnClickListener(this);
            // Email source order: stored P_EMAIL, then the first device account; when either gives
            // text, focus moves straight to the password field.
            edEmail.setText(Settings.getString(context, ActivityEx.Db, "P_EMAIL"));
            if (edEmail.getText().length() == 0) {
                edEmail.setText(AccountHelper.getDeviceFirstAccount(context));
            }
            if (edEmail.getText().length() > 0) {
                edPWD.requestFocus();
            }
            edPWD.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // The action id is compared with the password view's resource id or
                    // IME_ACTION_GO; returning true consumes the key so the keyboard takes no
                    // default action.
                    if (id == R.id.edPWD || id == EditorInfo.IME_ACTION_GO) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG + ".initView", ex.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // The forgot-password button opens the reset page through ACTION_VIEW, register asks
            // the host to draw the sign-up form, and sign-in runs attemptLogin. Other ids fall
            // through to FragmentEx.onClick, and so does a handled id whose branch threw, after
            // its stack trace is printed.
            int vid = v.getId();
            if (vid == R.id.btnForgotPwd) {
                Intent defaultIntent = new Intent(Intent.ACTION_VIEW);
                defaultIntent.setData(Uri.parse("https://app.example/reset-password.html"));
                startActivity(defaultIntent);
                return;
            }
            if (vid == R.id.btnRegisterNow) {
                mMainInterface.getMain().drawSignUp();
                return;
            }
            if (vid == R.id.btnSignIn) {
                attemptLogin();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onClick(v);
    }

    /**
     * Non-null while a request is in flight; onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;

    private void attemptLogin() {
        // A second tap while a request runs does nothing.
        if (mAuthTask != null) {
            return;
        }
        edEmail.setError(null);
        edPWD.setError(null);
        String email = edEmail.getText().toString();
        String password = edPWD.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // An empty password passes, and isPasswordValid accepts every password, so only an empty
        // email can block the request.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            edPWD.setError(Lang.getString(context, R.string.msg_incorrect_password));
            focusView = edPWD;
            cancel = true;
        }
        // The email check runs last, so when both fields fail, focus lands on the email field.
        if (TextUtils.isEmpty(email)) {
            edEmail.setError(Lang.getString(context, R.string.msg_field_required));
            focusView = edEmail;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            ((Activity_Login) getActivity()).showProgress(true);
            // The task is kept in mAuthTask before it starts, so the guard above blocks repeat
            // taps at once.
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebinds the views and reads the stored email again, whatever the request or result code.
        initView();
    }

    private boolean isPasswordValid(String password) {
        return true;
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mPassword;
        /**
         * mResponse holds the raw reply body, mResponseMessagae the text shown on failure, and
         * jResponse is set only when the reply parses as JSON.
         */
        private String mResponse = ""; // Default to error
        private String mResponseMessagae = ""; // Default to error
        private JSONObject jResponse = null;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Http.Params urlParams = Http.getParams();
            urlParams.add("action", "login");
            urlParams.add("login_id", mEmail);
            urlParams.add("login_pwd", mPassword);
            urlParams.add("device", AccountHelper.getDeviceName());
            // Blocking network call, which is why it runs in doInBackground and not on the UI
            // thread.
            mResponse = Http.fetchStr(urlParams.toString());
            if (Http.tryToJSON(mResponse)) {
                try {
                    jResponse = new JSONObject(mResponse);
                    mResponseMessagae = jResponse.optString("msg");
                    // A JSON reply without a status key throws and counts as failure; a missing
                    // msg leaves the message empty.
                    return jResponse.getString("status").equalsIgnoreCase("success");
                } catch (Exception ex) {
                    return false;
                }
            } else {
                if (mResponse.contains(":")) {
                    // Plain-text reply: "success:Welcome" gives message "Welcome" and true;
                    // "error:Bad login" gives "Bad login" and false, since the prefix test ignores
                    // case.
                    mResponseMessagae = mResponse.substring(mResponse.indexOf(":") + 1);
                    return mResponse.toLowerCase().startsWith("success");
                } else {
                    return mResponse.toLowerCase().startsWith("success");
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt can start; the progress view is hidden only while the
            // fragment is still attached.
            mAuthTask = null;
            if (getActivity() != null) ((Activity_Login) getActivity()).showProgress(false);
            if (success) {
                // Store profile details

                Settings userSettings = new Settings(context, ActivityEx.Db);

                userSettings.setSettingBoolean("P_LOGIN_REQUEST_SKIPPED", true);

                try {
                    // Each field reads the data object again; the first missing key, or a null
                    // jResponse after a plain-text success, throws and skips the rest of the
                    // block. For example, with no phone_number, P_FULLNAME and P_AVATAR are saved
                    // but P_PHONE, P_EMAIL, P_PWD and CLOCK_NAME are not.
                    userSettings.setSetting("P_FULLNAME", jResponse.getJSONObject("data").getString("fullname"));
                    userSettings.setSetting("P_AVATAR", jResponse.getJSONObject("data").getString("profile_avatar"));
                    userSettings.setSetting("P_PHONE", jResponse.getJSONObject("data").getString("phone_number"));
                    userSettings.setSetting("P_EMAIL", jResponse.getJSONObject("data").getString("email_id"));
                    userSettings.setSetting("P_PWD", mPassword);
                    userSettings.setSetting("CLOCK_NAME", jResponse.getJSONObject("data").getString("fullname"));
                    userSettings.setSettingBoolean("CLOCK_NAME_UPDATED", false);
                } catch (Exception ex) {
                }
                // Written outside the try, so the status is set even when the profile fields
                // failed.
                userSettings.setSetting("P_STATUS", "IN");
                try {
                    // Deletes the file named avatar in the cache directory; any error is ignored.
                    File file = new File(context.getCacheDir(), "avatar");
                    if (file.exists()) file.delete();
                } catch (Exception ex) {
                }
                main.java.com.selvavia._new_ui.module_shopping.classes.Store.Writer.read_refer(context, null);
                if (getActivity() != null) ((Activity_Login) getActivity()).finish();
            } else {
                // Falls back to "Connection Error" when no message came back, for example an empty
                // body or JSON without msg.
                mResponseMessagae = TextUtils.isEmpty(mResponseMessagae) ? "Connection Error" : mResponseMessagae;
                MsgHelper.showMessage(context, mResponseMessagae);
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the guard so the user can try again.
            mAuthTask = null;
            ((Activity_Login) getActivity()).showProgress(false);
        }
    }


}
