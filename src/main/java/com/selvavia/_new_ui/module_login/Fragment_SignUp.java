/*
 * Shows a registration form, checks name, password and email on the UI thread, cleans the phone
 * number with PhoneNumberCleaner, and sends a register request together with the device name and
 * Firebase token from a background AsyncTask. The reply is parsed like the sign-in reply: JSON
 * with a status field, or plain text that starts with "success" and carries a message after the
 * first colon. On success, onPostExecute reads the name, email, phone and password back from the
 * edit fields at that moment, takes only the avatar from the reply, stores them in Settings,
 * deletes the cached avatar file, calls Store.Writer.read_refer and finishes the host activity.
 * The mAuthTask field keeps one request at a time, and the host must be both an Interface_Fragment
 * and an Activity_Login.
 */
package main.java.com.selvavia._new_ui.module_login;

import android.app.Activity;
import android.content.Intent;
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

import com.google.firebase.iid.FirebaseInstanceId;
import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.AccountHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.initial_wizard.FragmentEx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.json.JSONObject;

public class Fragment_SignUp extends FragmentEx implements View.OnClickListener {

    /**
     * Host activity, set in onAttach; used to switch back to the sign-in form.
     */
    Interface_Fragment mMainInterface;

    public Fragment_SignUp() {
        super();
        iTAG = R.string.action_sign_up;
        // The title string id and its text; TAG also prefixes the log tag in initView.
        TAG = Lang.getString(context, R.string.action_sign_up);
    }

    public void setTag(int tid) {
        iTAG = tid;
        TAG = Lang.getString(context, tid);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        Db = ActivityEx.Db;
        // Throws ClassCastException if the host does not implement Interface_Fragment.
        mMainInterface = (Interface_Fragment) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init needs context from onAttach, so it must run after attachment.
        view = inflater.inflate(R.layout.__activity_login_signup, null);
        init();
        return view;
    }

    @Override
    public void refresh(Bundle options) {
        super.refresh(options);
        // Rebinds the views and reads the stored email again.
        init();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Separate try blocks, because the fields are null until initView has run and each clear
        // must run on its own.
        try {
            edFullName.setError(null);
        } catch (Exception ex) {
        }
        try {
            edPhone.setError(null);
        } catch (Exception ex) {
        }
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
        // Restarts the app through PermissionManager when called before inflation or attachment.
        if (view == null || context == null) {
            PermissionManager.restartApp(ActivityEx.appContext);
            return;
        }
        initTitle();
        initView();
    }

    /**
     * Null until initView binds them.
     */
    private EditText edFullName, edPhone, edEmail, edPWD;
    Button btnSignUp, btnSignIn;

    public void initView() {
        try {
            edFullName = view.findViewById(R.id.edFullName);
            edPhone = view.findViewById(R.id.edPhone);
            edEmail = view.findViewById(R.id.edEmail);
            edPWD = view.findViewById(R.id.edPWD);
            btnSignUp = view.findViewById(R.id.btnSignUp);
            btnSignIn = view.findViewById(R.id.btnSignIn);
            btnSignUp.setOnClickListener(this);
            btnSignIn.setOnClickListener(this);
            // Fills in the stored P_EMAIL, or the first device account when none is stored; unlike
            // sign-in, focus is not moved.
            edEmail.setText(Settings.getString(context, ActivityEx.Db, "P_EMAIL"));
            if (edEmail.getText().length() == 0) {
                edEmail.setText(AccountHelper.getDeviceFirstAccount(context));
            }
            edPWD.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Matches the password view's id or IME_ACTION_GO; true consumes the action.
                    if (id == R.id.edPWD || id == EditorInfo.IME_ACTION_GO) {
                        attemptSignup();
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
            // Handled ids return early; any other id, or a branch that threw, falls through to
            // FragmentEx.onClick.
            switch (v.getId()) {
                case R.id.btnSignUp:
                    attemptSignup();
                    return;
                case R.id.btnSignIn:
                    mMainInterface.getMain().drawSignIn();
                    return;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onClick(v);
    }

    /**
     * Non-null while a request is in flight; the task callbacks reset it.
     */
    private UserRegisterTask mAuthTask = null;

    private void attemptSignup() {
        if (mAuthTask != null) {
            return;
        }
        edFullName.setError(null);
        edPhone.setError(null);
        edEmail.setError(null);
        edPWD.setError(null);
        String name = edFullName.getText().toString();
        // The phone is cleaned before sending and is never checked, so it may be empty.
        String phone = PhoneNumberCleaner.format(edPhone.getText().toString());
        String email = edEmail.getText().toString();
        String password = edPWD.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Checks run name, password, email, and each failure takes focus, so the last failure
        // wins: an empty name with a 4-character password shows both errors and focuses the
        // password.
        if (TextUtils.isEmpty(name)) {
            edFullName.setError(Lang.getString(context, R.string.msg_field_required));
            focusView = edFullName;
            cancel = true;
        }
        if (TextUtils.isEmpty(password)) {
            edPWD.setError(Lang.getString(context, R.string.msg_field_required));
            focusView = edPWD;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            edPWD.setError(Lang.getString(context, R.string.msg_invalid_password));
            focusView = edPWD;
            cancel = true;
        }
        // An empty email gets the required message; a non-empty one without "@" gets the
        // invalid-email message.
        if (TextUtils.isEmpty(email)) {
            edEmail.setError(Lang.getString(context, R.string.msg_field_required));
            focusView = edEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            edEmail.setError(Lang.getString(context, R.string.msg_invalid_email));
            focusView = edEmail;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            ((Activity_Login) getActivity()).showProgress(true);
            // Stored before execute so repeat taps are blocked at once.
            mAuthTask = new UserRegisterTask(name, phone, email, password);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // Checks only for an "@" anywhere, so "a@" passes.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // At least 6 characters: "abc12" fails and "abc123" passes.
        return password.length() >= 6;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebinds views whatever the request or result code.
        initView();
    }

    public class UserRegisterTask extends AsyncTask<Void, Void, Boolean> {

        private final String mPassword;
        private final String mName;
        private final String mPhone;
        private final String mEmail;
        private String mResponse = ""; // Default to error
        private String mResponseMessagae = ""; // Default to error
        /**
         * Set only when the reply parses as JSON; the avatar lookup in onPostExecute relies on it.
         */
        private JSONObject jResponse = null;

        UserRegisterTask(String name, String phone, String email, String password) {
            mName = name;
            mPhone = phone;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Http.Params urlParams = Http.getParams();
            urlParams.add("action", "register");
            urlParams.add("name", mName);
            urlParams.add("phone", mPhone);
            urlParams.add("email", mEmail);
            urlParams.add("password", mPassword);
            urlParams.add("device", AccountHelper.getDeviceName());
            // The Firebase registration token goes with the request.
            urlParams.add("token", FirebaseInstanceId.getInstance().getToken());
            mResponse = Http.fetchStr(urlParams.toString());
            if (Http.tryToJSON(mResponse)) {
                try {
                    jResponse = new JSONObject(mResponse);
                    // The raw body becomes the message when msg is missing; a missing status
                    // throws and counts as failure.
                    mResponseMessagae = jResponse.optString("msg", mResponse);
                    return jResponse.getString("status").equalsIgnoreCase("success");
                } catch (Exception ex) {
                    return false;
                }
            } else {
                if (mResponse.contains(":")) {
                    // Text after the first colon becomes the message, e.g. "error:Email taken"
                    // gives "Email taken" and false.
                    mResponseMessagae = mResponse.substring(mResponse.indexOf(":") + 1);
                    return mResponse.toLowerCase().startsWith("success");
                } else {
                    return mResponse.toLowerCase().startsWith("success");
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt can start; progress is hidden only while attached.
            mAuthTask = null;
            if (getActivity() != null) ((Activity_Login) getActivity()).showProgress(false);
            if (success) {
                // Store profile details

                Settings userSettings = new Settings(context, ActivityEx.Db);

                userSettings.setSettingBoolean("P_LOGIN_REQUEST_SKIPPED", true);

                // Values come from the edit fields at completion time, not from the ones sent, and
                // the phone is cleaned again before storing.
                userSettings.setSetting("P_FULLNAME", edFullName.getText().toString());
                userSettings.setSetting("P_EMAIL", edEmail.getText().toString());
                userSettings.setSetting("P_PHONE", PhoneNumberCleaner.format(edPhone.getText().toString()));
                userSettings.setSetting("P_PWD", edPWD.getText().toString());
                userSettings.setSetting("CLOCK_NAME", edFullName.getText().toString());
                userSettings.setSettingBoolean("CLOCK_NAME_UPDATED", false);
                try {
                    // The only value taken from the reply; a plain-text success leaves jResponse
                    // null, the lookup throws and P_AVATAR is not written.
                    userSettings.setSetting("P_AVATAR", jResponse.getJSONObject("data").getString("profile_avatar"));
                } catch (Exception ex) {
                }
                userSettings.setSetting("P_STATUS", "IN");
                try {
                    // Deletes the file named avatar in the cache directory; errors are ignored.
                    File file = new File(context.getCacheDir(), "avatar");
                    if (file.exists()) file.delete();
                } catch (Exception ex) {
                }
                main.java.com.selvavia._new_ui.module_shopping.classes.Store.Writer.read_refer(context, null);
                if (getActivity() != null) getActivity().finish();
            } else {
                // No fallback text here, unlike sign-in; an empty message is passed on as it is.
                MsgHelper.showMessage(context, mResponseMessagae);
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the guard so another signup can start.
            mAuthTask = null;
            ((Activity_Login) getActivity()).showProgress(false);
        }
    }

}
