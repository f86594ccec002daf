/*
 * Keeps a list of attachments, each a ContentValues with ATTACH_ID, ATTACH_DATA, SIZE_X and
 * SIZE_Y, shows it in a recycler list, and marks each attachment in an EditText with a
 * "[ATTACH_ID]" token. onClick(View) either asks for runtime permissions first, through
 * checkPermissionAndClick and then validatePermissionAndClick, or starts a picker or editor
 * activity for a result with a fixed request code. The hosting activity must pass its activity
 * results to validateAttachResult, which turns the request and result codes into an attach, update
 * or delete, changes the shared list and text, and then refreshes the view. The item delete button
 * skips any activity: it calls the binder's onClick with a null adapter and view, which feeds a
 * -101 result straight into validateAttachResult. mContext is cast to Activity for every launch,
 * so it must be one.
 */
package main.java.com.selvavia._new_ui.attachment_helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_ContactView;
import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;

/**
 * Every element is cast to ContentValues when read, so T must be ContentValues in practice; a null
 * may sit at the end of the list, and attachContent keeps it there.
 */
@SuppressWarnings("unchecked")
public class AttachmentHelper_Scribble<T> {
    public Context mContext;
    public EditText edContent;
    public FastScrollRecyclerView rvAttachments;
    public TextView tvNoAttachments;

    public RecyclerListAdapter<T> raAttachments;
    public ArrayList<T> alAttachments;
    /**
     * Set when the camera is launched and read only when request 130 returns, so it must still
     * hold that Uri when the result arrives.
     */
    public Uri cameraImgUri = null;

    public AttachmentHelper_Scribble(Context context, EditText edContent, FastScrollRecyclerView rvAttachments, TextView tvNoAttachments) {
        mContext = context;

        this.edContent = edContent;
        this.rvAttachments = rvAttachments;
        this.tvNoAttachments = tvNoAttachments;
        // The adapter is built on this same list instance, so changes made to alAttachments appear
        // in the view once refreshAttachments runs.
        this.alAttachments = new ArrayList();
        this.initAttachments();
    }

    public void initAttachments() {
        try {
            // The null check means a repeated call keeps the existing adapter and its binder.
            if (raAttachments == null) {
                raAttachments = new RecyclerListAdapter<T>(mContext, rvAttachments, R.layout.__lv_attachments_scribble, alAttachments, null, new RecyclerListAdapter.Binder() {
                    @Override
                    public boolean onItemMove(RecyclerListAdapter rla, int fromPos, int toPos) {return false;}
                    @Override
                    public boolean onItemDismiss(RecyclerListAdapter rla, int pos) {return false;}
                    @Override
                    public void onBindView(RecyclerListAdapter rla, RecyclerListAdapter.ItemViewHolder vh, final int position) {
                        try {
                            // The row reads its ContentValues by position from the shared list, so
                            // the list and the adapter must stay in step.
                            ContentValues cv = (ContentValues) alAttachments.get(position);

                            ImageView imgTypeIcon = vh.mItemView.findViewById(R.id.imgTypeIcon);
                            TextView tvID = vh.mItemView.findViewById(R.id.tvID);
                            TextView tvItemName = vh.mItemView.findViewById(R.id.tvItemName);
                            TextView tvItemDesc = vh.mItemView.findViewById(R.id.tvItemDesc);
                            ImageButton imgDeleteItem = vh.mItemView.findViewById(R.id.imgDeleteItem);

                            String attachID = cv.getAsString("ATTACH_ID");
                            String attachData = cv.getAsString("ATTACH_DATA");
                            String attachDesc = "";
                            String itemName = attachID;

                            imgTypeIcon.setImageBitmap(Activity_Browse.getThumbnailBitmap(mContext, cv));

                            tvID.setText(attachID);

                            // ATTACH_ID is "type:time" as built by attachContent, so its prefix
                            // picks the label shown under the name.
                            if (attachID.startsWith("drawing:")) {
                                attachDesc = "Drawing";
                            }
                            else if (attachID.startsWith("image:")) {
                                attachDesc = "Image";
                            }
                            else if (attachID.startsWith("recording:")) {
                                attachDesc = "Recording";
                            }
                            else if (attachID.startsWith("contact:")) {
                                // The name is the second colon-separated field of ATTACH_DATA,
                                // with a space added after each comma: "x:b,c" shows as "b, c",
                                // and any fields after a second colon are dropped.
                                String contactDetails = attachData.split(":")[1];
                                contactDetails = contactDetails.replace(",", ", ");
                                itemName = contactDetails;
                                attachDesc = "Contact";
                            }
                            else if (attachID.startsWith("group:")) {
                                String groupName = attachData.split(":")[1];
                                itemName = groupName;
                                attachDesc = "Contact Group";
                            }
                            else {
                                // An ID that matches no known prefix shows the raw ATTACH_DATA as
                                // its name and an empty label.
                                itemName = attachData;
                            }

                            tvItemName.setText(itemName);
                            tvItemDesc.setText(attachDesc);

                            // a click with no adapter and no view deletes the attachment
                            imgDeleteItem.setOnClickListener(v -> onClick(null, null, position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClick(RecyclerListAdapter rla, View view, int pos) {
                        try {
                            // The prefix picks the viewer activity and its request code, which is
                            // always the matching add code plus 5 (drawing 140 becomes 145, image
                            // 130 or 120 becomes 135, and so on).
                            String attachID = ((ContentValues) alAttachments.get(pos)).getAsString("ATTACH_ID");

                            // If no prefix matches, the request code stays 0, and
                            // validateAttachResult accepts nothing for 0.
                            Class activity = Activity_DrawView.class;
                            int requestCode = 0;

                            if (attachID.startsWith("drawing:")) {
                                activity = Activity_DrawView.class;
                                requestCode = 145;
                            }
                            else if (attachID.startsWith("image:")) {
                                activity = Activity_ShowImage.class;
                                requestCode = 135;
                            }
                            else if (attachID.startsWith("recording:")) {
                                activity = Activity_Recording.class;
                                requestCode = 115;
                            }
                            else if (attachID.startsWith("contact:")) {
                                activity = Activity_ContactView.class;
                                requestCode = 155;
                            }
                            else if (attachID.startsWith("group:")) {
                                activity = Activity_GroupsMembers.class;
                                requestCode = 165;
                            }

                            // This is the delete-button path. Instead of starting an activity, it
                            // builds the result intent itself and passes it with -101 to
                            // validateAttachResult. For 115 and 145 that code means delete, and
                            // 135, 155 and 165 delete on any accepted result.
                            if (rla == null && view == null) {
                                Intent intent = new Intent();
                                intent.putExtra("attach_id", attachID);
                                intent.putExtra("attach_data", ((ContentValues) alAttachments.get(pos)).getAsString("ATTACH_DATA"));
                                intent.putExtra("attach_readonly", false);
                                validateAttachResult(requestCode, -101, intent);
                            }
                            else {
                                // The viewer is started for a result; its reply only takes effect
                                // when the host activity passes it to validateAttachResult.
                                Intent intent = new Intent(mContext.getApplicationContext(), activity);
                                intent.putExtra("attach_id", attachID);
                                intent.putExtra("attach_data", ((ContentValues) alAttachments.get(pos)).getAsString("ATTACH_DATA"));
                                intent.putExtra("attach_readonly", false);

                                if (rla == null && view == null) {
                                    intent.putExtra("return_delete", true);
                                }

                                ((Activity)mContext).startActivityForResult(intent, requestCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean onLongClick(RecyclerListAdapter rla, View view, int pos) {return false;}
                });
            }
        } catch (Exception e) {Log.e("initAttachments", e.toString(), e);}
    }

    /**
     * Call after every change to alAttachments. It redraws the rows and shows either the list or
     * the empty-state text, never both. If it runs before the adapter exists, the error is logged.
     */
    public void refreshAttachments() {
        try {
            raAttachments.notifyDataSetChanged();
            rvAttachments.setVisibility(alAttachments.size() > 0? View.VISIBLE : View.GONE);
            tvNoAttachments.setVisibility(alAttachments.size() > 0? View.GONE : View.VISIBLE);
        } catch (Exception e) {Log.e("refreshAttachments", e.toString(), e);}
    }

    /**
     * Returns true for the view IDs it handles, so the caller can handle other views itself. It
     * also returns true when a handled case throws, because that exception is only printed.
     */
    public boolean onClick(View view) {
        boolean bHandled = true;

        try {
            switch (view.getId()) {
                // These four buttons need runtime permissions, so they wait for the permission
                // result before launching anything.
                case R.id.imgContact:
                case R.id.imgImageCamera:
                case R.id.imgImageGallery:
                case R.id.imgRecord:
                    checkPermissionAndClick(view);
                    break;
                case R.id.imgImageDraw:
                    // A new drawing uses 140; contact groups open with VIEW_MODE 0 and use 160.
                    // Neither needs a permission check first.
                    Intent intent_draw = new Intent(mContext, Activity_DrawView.class);
                    ((Activity)mContext).startActivityForResult(intent_draw, 140);
                    break;
                case R.id.imgContactGroup:
                    Intent intent_contact_groups = new Intent(mContext, Activity_ContactGroups.class);
                    intent_contact_groups.putExtra("VIEW_MODE", 0);
                    ((Activity)mContext).startActivityForResult(intent_contact_groups, 160);
                    break;
                default:
                    bHandled = false;
                    break;
            }
        } catch (Exception e) {e.printStackTrace();}
        return bHandled;
    }

    private void checkPermissionAndClick(final View view) {
        // Maps the button to the permission set it needs; an unlisted button gets null and nothing
        // is requested.
        final String[] permissions;
        switch (view.getId()) {
            case R.id.btnSMS:
            case R.id.btnCall:
                permissions = PermissionManager.PERMISSION_TELEPHONE;
                break;
            case R.id.imgContact:
            case R.id.imgbtnContact:
                permissions = PermissionManager.PERMISSION_CONTACTS;
                break;
            case R.id.imgImageCamera:
                permissions = PermissionManager.PERMISSION_CAMERA;
                break;
            case R.id.imgImageGallery:
                permissions = PermissionManager.PERMISSION_STORAGE;
                break;
            case R.id.imgRecord:
                permissions = PermissionManager.PERMISSION_RECORD;
                break;
            default: permissions = null; break;
        }
        if (permissions != null) {
            PermissionManager
                    .getInstance((Activity) mContext)
                    .set(new PermissionManager.AfterPermissions() {
                        @Override
                        public void afterResult(int i) {
                            // The callback checks the permissions again and launches only if
                            // hasSelfPermission reports them as held, so a denied request launches
                            // nothing.
                            if (PermissionManager
                                    .hasSelfPermission(
                                            (Activity) mContext,
                                            permissions)) {
                                validatePermissionAndClick(view);
                            }

                        }
                    })
                    .request(permissions);
        }
    }
    /**
     * Starts the activity that belongs to the button. The request codes it uses (contact 150,
     * camera 130, gallery 120, recording 110) are the add codes that validateAttachResult accepts
     * with RESULT_OK.
     */
    private void validatePermissionAndClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.imgContact:
                intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                ((Activity) mContext).startActivityForResult(intent, 150);
                break;
            case R.id.imgbtnContact:
                intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                ((Activity) mContext).startActivityForResult(intent, 150);
                break;
            case R.id.imgImageCamera:
                // callCameraIntent returns the File the photo is written to; its Uri is kept so
                // that result 130 can read the path.
                cameraImgUri = Uri.fromFile(Activity_Browse.callCameraIntent(mContext, 130));
                break;
            case R.id.imgImageGallery:
                Intent pickImageIntent = new Intent("android.intent.action.PICK");
                pickImageIntent.setType("image/*");
                ((Activity) mContext).startActivityForResult(pickImageIntent, 120);
                break;
            case R.id.imgRecord:
                Intent intent_record = new Intent(mContext, Activity_Recording.class);
                ((Activity) mContext).startActivityForResult(intent_record, 110);
                break;
            default: break;
        }
    }
    /**
     * Returns true only when the codes are accepted and processing finishes without an exception;
     * a caught exception turns the result into false.
     */
    public boolean validateAttachResult(int requestCode, int resultCode, Intent data) {
        boolean isAccepted = false;

        /* Requests 110-160 add new content, 115-165 modify existing content (-101 deletes) */
        switch (requestCode) {
            case 120:
            case 130:
            case 150:
            case 110:
            case 140:
            case 160:
                // For add codes, only RESULT_OK counts; a cancelled picker changes nothing.
                isAccepted = (resultCode == Activity.RESULT_OK);
                break;
            case 165:
            case 155:
            case 115:
            case 135:
            case 145:
                // Edit codes accept only -101 (delete) or -102 (keep, or update with new data).
                isAccepted = (resultCode == -101 || resultCode == -102);
                break;
            default: break;
        }

        /* Validate & Process Result: */
        if (isAccepted) {
            try {
                String action = "";
                String attachID = "";
                String attachData = "";

                // Every type except drawings keeps this 128 by 128 default size; drawings take
                // their size from the intent extras.
                int sizeX = 128;
                int sizeY = 128;

                switch (requestCode) {
                    case 120:
                        attachID = "image";
                        action = "attach";
                        // A missing Uri throws here; the catch below logs it and returns false.
                        Uri uri = data.getData();
                        attachData = Activity_Browse.uriToPathI(mContext, uri.toString());
                        break;
                    case 130:
                        attachID = "image";
                        action = "attach";
                        // Relies on cameraImgUri from the camera launch in
                        // validatePermissionAndClick.
                        attachData = cameraImgUri.getPath();
                        break;
                    case 150:
                        attachID = "contact";
                        action = "attach";
                        Uri contactUri = data.getData();
                        attachData = Activity_DrawView.getContactAsAttachString(mContext, contactUri);
                        break;
                    case 110:
                        attachID = "recording";
                        action = "attach";
                        attachData = data.getStringExtra("attach_data");
                        break;
                    // For a recording, -101 deletes it and -102 replaces its data. The sizes stay
                    // at the 128 default.
                    case 115:
                        attachID = data.getStringExtra("attach_id");
                        if (resultCode == -101) {
                            action = "delete";
                        }
                        else {
                            attachData = data.getStringExtra("attach_data");
                            action = "update";
                        }
                        break;
                    // Images, contacts and groups have nothing to update, so both accepted codes
                    // delete them.
                    case 135:
                        attachID = data.getStringExtra("attach_id");
                        action = "delete";
                        break;
                    case 155:
                        attachID = data.getStringExtra("attach_id");
                        action = "delete";
                        break;
                    case 140:
                        attachID = "drawing";
                        action = "attach";
                        attachData = data.getStringExtra("attach_data");
                        // If the width or height extra is missing, its size becomes 0.
                        sizeX = data.getIntExtra("attach_width", 0);
                        sizeY = data.getIntExtra("attach_height", 0);
                        break;
                    case 145:
                        attachID = data.getStringExtra("attach_id");
                        if (resultCode == -101) {
                            action = "delete";
                        }
                        else {
                            attachData = data.getStringExtra("attach_data");
                            sizeX = data.getIntExtra("attach_width", 0);
                            sizeY = data.getIntExtra("attach_height", 0);
                            action = "update";
                        }
                        break;
                    case 160:
                        attachID = "group";
                        action = "attach";
                        attachData = ContactGroups.getAttachedID(data);
                        break;
                    case 165:
                        attachID = data.getStringExtra("attach_id");
                        action = "delete";
                        break;
                    default: break;
                }

                // For "attach", attachID holds only the type prefix and attachContent builds the
                // full ID; for "update" and "delete", it is the full existing ATTACH_ID.
                if (action.equals("attach")) {
                    attachContent(attachID, attachData, sizeX, sizeY, alAttachments, edContent);
                } else if (action.equals("update")) {
                    updateContent(attachID, attachData, sizeX, sizeY, alAttachments, edContent);
                } else if (action.equals("delete")) {
                    deleteContent(attachID, attachData, sizeX, sizeY, alAttachments, edContent);
                }

                if (edContent != null) {
                    // After any change, spans are applied to the text again using the updated
                    // list, so the tokens and the list match.
                    Activity_DrawView.setSpansNonClickable(mContext, edContent, ((ArrayList<ContentValues>) alAttachments));
                }

                refreshAttachments();
            } catch (Exception e) {
                isAccepted = false;
                Log.e("validateAttachResult", e.toString(), e);
            }
        }

        return isAccepted;
    }
    /**
     * Builds the ID as type + ":" + current milliseconds; for example, "image" at time 12345 gives
     * "image:12345". The new entry is added to the list, and the token is inserted at the cursor
     * when there is an EditText.
     */
    public void attachContent(String type, String attachData, int sizeX, int sizeY, ArrayList<T> alCV, EditText editText) {
        // getSelectionStart can be negative when there is no selection, so it is clamped to 0
        // before use; with no EditText, the position is 0.
        int cursorPos = editText != null ? editText.getSelectionStart() : 0;
        String attachID = type + ":" + System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        // TYPE and PID are left blank here; Attachments.save writes the real owner values to each
        // stored row.
        cv.put("TYPE", "");
        cv.put("PID", "");
        cv.put("ATTACH_ID", attachID);
        cv.put("ATTACH_DATA", attachData);
        cv.put("SIZE_X", sizeX);
        cv.put("SIZE_Y", sizeY);

        // If the last element is null, the new entry goes just before it so the null stays last:
        // [a, null] becomes [a, cv, null]. Otherwise it is appended.
        if (alCV.size() > 0) {
            if (alCV.get(alCV.size() - 1) == null) alCV.add(alCV.size() - 1, (T) cv);
            else alCV.add((T) cv);
        }
        else alCV.add((T) cv);

        if (editText != null) {
            editText
                    .getText()
                    .insert(Math.max(cursorPos, 0),
                            "[" + attachID + "]");

            // Moves the cursor past the token: the ID length plus the two bracket characters,
            // clamped to the text length. For example, "image:" plus a 13-digit time is 19
            // characters, giving a 21-character token.
            int selectionPos = Math.max(cursorPos, 0);
            selectionPos += attachID.length() + 2;
            editText.setSelection(selectionPos > editText.getText().length()?
                    editText.getText().length() : selectionPos);

            // If the token ends within 3 characters of the end, two newlines are appended so
            // typing continues below the token.
            if (selectionPos >= (editText.getText().length()  - 3)) {
                editText.append("\n\n");
            }
        }
    }
    /**
     * attachID is the full ATTACH_ID here. Only the data and sizes change; the token in the text stays
     * the same.
     */
    public void updateContent(String attachID, String attachData, int sizeX, int sizeY, ArrayList<T> alCV, EditText editText) {
        // The index comes from a linear search for the exact ATTACH_ID, so a prefix alone matches
        // nothing.
        int attachIndex = Attachments.attachIndex(((ArrayList<ContentValues>) alCV), attachID);

        // An unknown ID changes nothing; the text token needs no change because the ID stays the
        // same.
        if (attachIndex >= 0) {
            ((ContentValues) alCV.get(attachIndex)).put("ATTACH_DATA", attachData);
            ((ContentValues) alCV.get(attachIndex)).put("SIZE_X", sizeX);
            ((ContentValues) alCV.get(attachIndex)).put("SIZE_Y", sizeY);
        }
    }
    /**
     * attachID is the full ATTACH_ID. Only the first "[ID]" occurrence in the text is removed.
     */
    public void deleteContent(String attachID, String attachData, int sizeX, int sizeY, ArrayList<T> alCV, EditText editText) {
        // An ID not found in the list leaves both the list and the text unchanged.
        int attachIndex = Attachments.attachIndex(((ArrayList<ContentValues>) alCV), attachID);

        if (attachIndex >= 0) {
            if (editText != null) {
                String _deleteContent = "[" + attachID + "]";

                int indexStart = editText
                        .getText().toString()
                        .indexOf(_deleteContent);
                // indexStop is computed even when the token is missing, but the text is changed
                // only if the token was found.
                int indexStop = indexStart + _deleteContent.length();
                if (indexStart >= 0) editText
                        .getText()
                        .replace(indexStart, indexStop, "");

                // After text is removed, the cursor may lie outside the text, so it is clamped to
                // between 0 and the new length.
                int selectionPos = editText.getSelectionStart();
                selectionPos = Math.max(selectionPos, 0);
                selectionPos = selectionPos > editText.getText().length()?
                        editText.getText().length() :
                        selectionPos;
                editText.setSelection(selectionPos);
            }

            // The list entry is removed even when no token was found in the text.
            alCV.remove(attachIndex);
        }
    }
}
