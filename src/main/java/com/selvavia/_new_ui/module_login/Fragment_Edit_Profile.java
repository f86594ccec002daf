/*
 * Shows the stored profile (name, phone, email and avatar) for editing and uploads changes as a
 * multipart form in a background task. The avatar is picked after a camera permission check,
 * either by camera or gallery. The result is shrunk into a temporary cache file, and a tag on the
 * image view marks it for upload. On success the task stores the new values, sets status "IN",
 * moves the temporary file to the cached path that Activity_Login.getAvatar reads first, and
 * finishes the host activity. A non-null task reference blocks a second upload until the current
 * one ends.
 */
package main.java.com.selvavia._new_ui.module_login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.johnnysapp.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_NavigationDrawer;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.AccountHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.initial_wizard.FragmentEx;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class Fragment_Edit_Profile extends FragmentEx implements View.OnClickListener {

    // UI references.
    private EditText edFullName;
    private EditText edPhone;
    private EditText edEmail;
    private ImageView imgAvatar;
    private ImageButton imgBtnAvatar;
    private Button btnUpdate;
    /**
     * Non-null only while an upload runs; cleared in onPostExecute and onCancelled.
     */
    private UserUpdateTask mAuthTask = null;
    private View llProfileEdit;
    /**
     * Temporary thumbnail written by onActivityResult; it is uploaded only when the avatar tag is
     * "1".
     */
    private File mAvatar = null;

    /**
     * Set when the camera choice is taken and read back when the REQ_CAMERA result arrives.
     */
    Uri cameraImgUri;

    /**
     * iTAG is what Activity_Login.onBackPressed compares; action_profile is not action_sign_up, so
     * Back here marks login as skipped and closes.
     */
    public Fragment_Edit_Profile() {
        iTAG = R.string.action_profile;
        TAG = Lang.getString(context, R.string.action_profile);
    }

    /**
     * Replaces iTAG and reloads TAG from it.
     */
    public void setTag(int iTAG) {
        this.iTAG = iTAG;
        TAG = Lang.getString(context, this.iTAG);
    }

    /**
     * context and Db are set here; init depends on context, so views are only filled after
     * attachment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        Db = ActivityEx.Db;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent; the fragment manager attaches the view to frame_content.
        view = inflater.inflate(R.layout.__activity_login_edit_profile, null);
        init();
        return view;
    }


    /**
     * Re-runs init, reloading every field from settings and resetting the avatar tag.
     */
    @Override
    public void refresh(Bundle bundle) {
        super.refresh(bundle);
        init();
    }

    /**
     * Each field's error is cleared in its own try, so a field not yet found by initView doesn't
     * stop the others.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        try {
            edFullName.setError(null);
        } catch (Exception e) {
        }
        try {
            edPhone.setError(null);
        } catch (Exception e) {
        }
        try {
            edEmail.setError(null);
        } catch (Exception e) {
        }
    }

    /**
     * Missing view or context restarts the app instead of filling the form.
     */
    private void init() {
        if (view != null && context != null) {
            initTitle();
            initView();
        } else {
            PermissionManager.restartApp(ActivityEx.appContext);
        }
    }

    public void initView() {
        try {
            llProfileEdit = view.findViewById(R.id.llProfileEdit);
            imgAvatar = view.findViewById(R.id.imgAvatar);
            imgBtnAvatar = view.findViewById(R.id.imgBtnAvatar);
            edFullName = view.findViewById(R.id.edFullName);
            edPhone = view.findViewById(R.id.edPhone);
            edEmail = view.findViewById(R.id.edEmail);
            btnUpdate = view.findViewById(R.id.btnUpdate);

            btnUpdate.setOnClickListener(this);
            imgAvatar.setOnClickListener(this);
            imgBtnAvatar.setOnClickListener(this);

            // A dedicated single-thread executor runs the avatar read; shutdown lets that queued
            // task finish and then ends the thread.
            ExecutorService avatarExecutor = Executors.newSingleThreadExecutor();
            new Activity_Base_NavigationDrawer.AvatarReader(context, false, bitmap -> {
                imgAvatar.setImageBitmap(bitmap);
                // Clears any picked file when the stored avatar is shown.
                mAvatar = null;
            }).executeOnExecutor(avatarExecutor, new Void[0]);
            avatarExecutor.shutdown();

            // "0" means no new image; onActivityResult sets "1" after a pick, and attemptUpdate
            // sends mAvatar only then.
            imgAvatar.setTag("0");
            edFullName.setText(Settings.getString(context, ActivityEx.Db, "P_FULLNAME"));
            edPhone.setText(Settings.getString(context, ActivityEx.Db, "P_PHONE"));
            edEmail.setText(Settings.getString(context, ActivityEx.Db, "P_EMAIL"));

            // Phone and email are editable only while nothing is stored for them; e.g. a stored
            // email makes that field read-only.
            edPhone.setEnabled(edPhone.getText().toString().equals(""));
            edEmail.setEnabled(edEmail.getText().toString().equals(""));
        } catch (Exception ex) {
            Log.e(TAG + ".initView", ex.toString());
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnUpdate:
                    attemptUpdate();
                    return;
                case R.id.imgAvatar:
                case R.id.imgBtnAvatar:
                    pickImage();
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached for ids not handled above and after any exception in the handlers.
        super.onClick(view);
    }

    private void pickImage() {
        // The request result is ignored; the permission is checked again, and the chooser opens
        // only when camera access is granted.
        PermissionManager.getInstance(getActivity()).set(result -> {
            if (PermissionManager.hasSelfPermission(getActivity(), PermissionManager.PERMISSION_CAMERA)) {
                String[] list = Lang.getStringArray(context, R.array.image_choices_empty);
                new AlertDialog.Builder(context).setTitle(R.string.label_member_image)
                        .setItems(list, (dialog, which) -> {
                            // Index 0 opens the camera and keeps its output file as a URI, index 1
                            // opens the gallery, and other indexes do nothing.
                            switch (which) {
                                case 0:
                                    cameraImgUri = Uri.fromFile(IntentCalls.callCameraIntent(getActivity(), ActivityEx.REQ_CAMERA));
                                    break;
                                case 1:
                                    IntentCalls.callGalleyImageIntent(getActivity(), ActivityEx.REQ_GALLERY);
                                    break;
                            }
                        }).setNeutralButton(R.string.action_cancel, null).show();
            }
        }).request(PermissionManager.PERMISSION_CAMERA);
    }

    /**
     * Attempts to update the profile specified by the form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual update attempt is made.
     */
    private void attemptUpdate() {
        // A running upload makes further taps do nothing.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        edFullName.setError(null);
        edPhone.setError(null);
        edEmail.setError(null);


        String name = edFullName.getText().toString();
        // Phone is formatted before upload and has no required check, so an empty phone passes
        // validation.
        String phone = PhoneNumberCleaner.format(edPhone.getText().toString());
        String email = edEmail.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a name.
        if (TextUtils.isEmpty(name)) {
            edFullName.setError(Lang.getString(context, R.string.msg_field_required));
            focusView = edFullName;
            cancel = true;
        }
        // Email is checked after name, so when both fail both show errors and focus lands on
        // email.
        if (TextUtils.isEmpty(email)) {
            edEmail.setError(Lang.getString(context, R.string.msg_field_required));
            focusView = edEmail;
            cancel = true;
        }
        // Check for a valid email address.
        else if (!isEmailValid(email)) {
            edEmail.setError(Lang.getString(context, R.string.msg_invalid_email));
            focusView = edEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the update and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the profile update.
            ((Activity_Login) getActivity()).showProgress(true);
            // Sends null for the avatar unless a new image was picked (tag "1").
            mAuthTask = new UserUpdateTask(this, name, phone, email, (imgAvatar.getTag().toString().equals("0")) ? null : mAvatar);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Only an "@" is required; e.g. "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Represents an asynchronous task that updates the user profile.
     */
    public static class UserUpdateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly; if the fragment is gone when the task ends, the result is dropped.
         */
        private final WeakReference<Fragment_Edit_Profile> mFragment;
        private final String mName;
        private final String mPhone;
        private final String mEmail;
        private final File mAvatar;
        /**
         * mResponseMessagae is the text shown on failure and stays "" unless the reply supplies
         * one.
         */
        private String mResponse = "", mResponseMessagae = "";
        private JSONObject jResponse = null;

        UserUpdateTask(Fragment_Edit_Profile fragment, String name, String phone, String email, File avatar) {
            mFragment = new WeakReference<>(fragment);
            mName = name;
            mPhone = phone;
            mEmail = email;
            mAvatar = avatar;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Form fields: action "update_profile", name, phone, email, device name, Firebase
                // instance token, plus the avatar file only when one was picked.
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("action", new StringBody("update_profile"));
                multipartEntity.addPart("name", new StringBody(mName));
                multipartEntity.addPart("phone", new StringBody(mPhone));
                multipartEntity.addPart("email", new StringBody(mEmail));
                multipartEntity.addPart("device", new StringBody(AccountHelper.getDeviceName()));
                multipartEntity.addPart("token", new StringBody(FirebaseInstanceId.getInstance().getToken()));
                if (mAvatar != null)
                    multipartEntity.addPart("avatar", new FileBody(mAvatar));
                mResponse = Http.submitMultiData(multipartEntity, "");

                // A non-JSON reply succeeds when it starts with "success" in any case, and text
                // after the first colon becomes the message. E.g. "Success:Saved" gives true with
                // "Saved", and "error:bad email" gives false with "bad email".
                if (!Http.tryToJSON(mResponse)) {
                    if (mResponse.contains(":")) {
                        mResponseMessagae = mResponse.substring(mResponse.indexOf(":") + 1);
                        return mResponse.toLowerCase().startsWith("success");
                    } else
                        return mResponse.toLowerCase().startsWith("success");
                }
                // A JSON reply that fails to parse or lacks "status" counts as failure. The
                // failure's reason is its "msg", empty when there is none.
                boolean flag = false;
                try {
                    jResponse = new JSONObject(mResponse);
                    mResponseMessagae = jResponse.optString("msg");
                    flag = jResponse.getString("status").equalsIgnoreCase("success");
                } catch (Exception e) {
                }
                return flag;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Fragment_Edit_Profile fragment = mFragment.get();
            if (fragment == null)
                return;
            // Cleared first so a new update can start even if the rest fails.
            fragment.mAuthTask = null;
            Activity activity = fragment.getActivity();
            if (activity != null)
                ((Activity_Login) activity).showProgress(false);

            if (success) {
                // On success the stored name and formatted phone are rewritten, and CLOCK_NAME
                // takes the name with CLOCK_NAME_UPDATED reset to false.
                Settings settings = new Settings(mFragment.get().context, ActivityEx.Db);
                settings.setSetting("P_FULLNAME", mFragment.get().edFullName.getText().toString());
                settings.setSetting("P_PHONE", PhoneNumberCleaner.format(mFragment.get().edPhone.getText().toString()));
                settings.setSetting("CLOCK_NAME", mFragment.get().edFullName.getText().toString());
                settings.setSettingBoolean("CLOCK_NAME_UPDATED", false);
                try {
                    // Only a JSON reply sets jResponse; after a plain-text success this throws, is
                    // printed, and P_AVATAR keeps its old value.
                    settings.setSetting("P_AVATAR", jResponse.getJSONObject("data").getString("profile_avatar"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Status "IN" together with a stored email makes Activity_Login open the profile
                // next time.
                settings.setSetting("P_STATUS", "IN");
                if (mAvatar != null) {
                    try {
                        // Moves the uploaded thumbnail to cache/"avatar", the path getAvatar reads
                        // before any download; the old file is deleted first.
                        File avatarFile = new File(mFragment.get().context.getCacheDir(), "avatar");
                        if (avatarFile.exists())
                            avatarFile.delete();
                        FileUtils.moveFile(mAvatar, avatarFile, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Only a successful update closes the host screen.
                if (activity != null)
                    activity.finish();
            } else {
                // Failure shows the server's message, which may be empty.
                MsgHelper.showMessage(mFragment.get().context, mResponseMessagae);
            }

            // Runs after both success and failure.
            Store.Writer.read_refer(mFragment.get().context, null);
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute, without storing anything.
            Fragment_Edit_Profile fragment = mFragment.get();
            if (fragment == null)
                return;
            fragment.mAuthTask = null;
            Activity activity = fragment.getActivity();
            if (activity != null)
                ((Activity_Login) activity).showProgress(false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 130: camera capture, 120: gallery pick
        switch (requestCode) {
            case ActivityEx.REQ_CAMERA:
            case ActivityEx.REQ_GALLERY:
                // Cancelled or failed camera and gallery results leave the current avatar
                // unchanged.
                if (resultCode != Activity.RESULT_OK)
                    break;
                String imagePath = "";
                if (requestCode == ActivityEx.REQ_CAMERA) {
                    imagePath = cameraImgUri.getPath();
                } else {
                    Uri selectedImage = data.getData();
                    imagePath = selectedImage.toString();
                    // Gallery picks arrive as a content URI string and are converted to a file
                    // path before resizing.
                    imagePath = IntentCalls.uriToPathI(context, imagePath);
                }

                // Every pick overwrites the same "avatar_temp" file with a 180 by 180 thumbnail,
                // which is then shown and tagged for upload.
                mAvatar = new File(context.getCacheDir(), "avatar_temp");
                ImageUtils.saveThumbnail(imagePath, mAvatar, 180, 180);
                imgAvatar.setImageBitmap(BitmapFactory.decodeFile(mAvatar.getAbsolutePath()));
                imgAvatar.setTag("1");
                break;
            default:
                // Any other request code reloads the form from settings, which also resets the
                // avatar tag to "0".
                initView();
                break;
        }
    }

}
