/*
 * Manages a memo's list of attachments: it shows them in a recycler list, launches pickers and
 * viewers to add, change or remove them, and applies the activity results. Each attachment is a
 * ContentValues entry with an ATTACH_ID of the form type plus colon plus time, ATTACH_DATA, and
 * SIZE_X/SIZE_Y. onClick and the permission methods start an activity with a request code. The
 * host activity then passes its result to validateAttachResult, which routes it to attachContent,
 * updateContent or deleteContent. Those edit the shared alAttachments list and, when a memo
 * EditText is given, the "[ATTACH_ID]" tags in its text. refreshAttachments redraws the counts and
 * visibility from that same list.
 */
package main.java.com.selvavia._new_ui.attachment_helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;

/**
 * T is generic, but the binder, click handler and validateAttachResult cast items to
 * ContentValues, so only ContentValues lists work with them.
 */
public class AttachmentHelper <T> {
    // ----------------------------------------------------------------------------------------
    // local variables
    // ----------------------------------------------------------------------------------------

    public Context mContext;
    private View rootView;
    private Button btnAttachments;
    private EditText edEditMemo;
    /**
     * Built in initialize; when the layout has no rvAttachments it is an empty adapter, so later
     * calls such as setData need no null check.
     */
    private RecyclerListAdapter<T> raAttachments;
    private FastScrollRecyclerView rvAttachments;
    private TextView tvAttachmentCount;
    private TextView tvNoAttachments;
    /**
     * The one list shared by the adapter, getData and the content methods; it is refilled in place
     * rather than replaced.
     */
    private ArrayList<T> alAttachments;
    /**
     * Selects the editable layout in refreshAttachments and sets the viewer's attach_readonly flag
     * to its negation.
     */
    private boolean EditMode;

    /**
     * Set when the camera is launched and read when request 130 returns, so it must survive until
     * the result arrives.
     */
    public Uri cameraImgUri = null;

    // ----------------------------------------------------------------------------------------
    // constructor
    // ----------------------------------------------------------------------------------------

    public AttachmentHelper(Context context, View parentView) {
        mContext = context;
        rootView = parentView;
        edEditMemo = null;
        btnAttachments = null;
        // The list must exist before initialize so that the adapter is built around it rather than
        // around null.
        alAttachments = new ArrayList<>();
        initialize();
        return;
    }

    public AttachmentHelper(Context context, View parentView, EditText w_editMemo) {
        mContext = context;
        rootView = parentView;
        edEditMemo = w_editMemo;
        btnAttachments = null;
        alAttachments = new ArrayList<>();
        initialize();
        return;
    }

    public AttachmentHelper(Context context, View parentView, Button w_btnAttachments) {
        mContext = context;
        rootView = parentView;
        btnAttachments = w_btnAttachments;
        edEditMemo = null;
        alAttachments = new ArrayList<>();
        initialize();
        return;
    }

    // ----------------------------------------------------------------------------------------
    // local methods
    // ----------------------------------------------------------------------------------------

    public void setData(ArrayList<T> w_alAttachments) {
        try {
            alAttachments.clear();
            // Clearing first and then merging keeps the list object the adapter was built with;
            // any failure is swallowed and leaves a partly filled or empty list.
            raAttachments.mergeLists(w_alAttachments, alAttachments);
        } catch (Exception ex) {
        }
        return;
    }

    public void clearData() {
        try {
            // Only the data is cleared; the views change when refreshAttachments or
            // validateAttachResult next notifies the adapter.
            alAttachments.clear();
        } catch (Exception ex) {
        }
        return;
    }

    public ArrayList<T> getData() {
        // Returns the live list, so changes made by the caller are seen by the adapter directly.
        return alAttachments;
    }

    public void setEditMode(boolean w_editMode) {
        EditMode = w_editMode;
        return;
    }

    public void refreshAttachments() {
        try {
            // Defensive re-creation; a new list here would no longer be the one the adapter holds.
            if (alAttachments == null) {
                alAttachments = new ArrayList<>();
            }
            int attachCount = alAttachments.size();

            if (btnAttachments != null) {
                // The button text is updated even when there is no root view, for example the
                // label followed by " 3" for three items.
                btnAttachments.setText(Lang.getString(mContext, R.string.label_attachments_count) + " " + String.valueOf(attachCount));
            }

            // Without a root view there is nothing more to show, so the list and tab updates are
            // skipped.
            if (rootView==null){
                return;
            }

            if (rvAttachments != null) {
                if (EditMode) {
                    // Edit mode shows the attachment tab and the alternate empty message;
                    // read-only mode hides the tab.
                    rootView.findViewById(R.id.llAttachmentTab).setVisibility(View.VISIBLE);
                    tvNoAttachments.setText(R.string.msg_no_attachments_more);
                } else {
                    rootView.findViewById(R.id.llAttachmentTab).setVisibility(View.GONE);
                    tvNoAttachments.setText(R.string.msg_no_attachments);
                }
                raAttachments.notifyDataSetChanged();

                // Exactly one of the list and the empty message is visible: a count of 0 shows
                // only tvNoAttachments.
                rvAttachments.setVisibility(attachCount > 0 ? View.VISIBLE : View.GONE);
                tvNoAttachments.setVisibility(attachCount > 0 ? View.GONE : View.VISIBLE);
                tvAttachmentCount.setText(String.valueOf(attachCount));
            }
        } catch (Exception ex) {
            Log.e("refreshAttachments", ex.toString(), ex);
        }
        return;
    }

    // ----------------------------------------------------------------------------------------
    // local helper methods
    // ----------------------------------------------------------------------------------------

    private void initialize() {
        try {

            /// attachments list
            if (rvAttachments == null) {
                // Views are looked up once; if rvAttachments is absent the count and empty views
                // may also be null and are then never touched by refreshAttachments.
                rvAttachments = (FastScrollRecyclerView) rootView.findViewById(R.id.rvAttachments);
                tvAttachmentCount = rootView.findViewById(R.id.tvAttachmentCount);
                tvNoAttachments = rootView.findViewById(R.id.tvNoAttachments);
                if (rvAttachments != null) {
                    raAttachments = new RecyclerListAdapter<>(
                            mContext, rvAttachments, R.layout.__lv_attachments, alAttachments, null, new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(
                                RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                            try {
                                // Items are read straight from alAttachments by position, so the
                                // adapter and this list must hold the same entries.
                                ContentValues val = (ContentValues) alAttachments.get(position);
                                ImageView imgTypeIcon = holder.mItemView.findViewById(R.id.imgTypeIcon);
                                TextView tvAttachID = holder.mItemView.findViewById(R.id.tvID);
                                TextView tvName = holder.mItemView.findViewById(R.id.tvItemName);
                                TextView tvDesc = holder.mItemView.findViewById(R.id.tvItemDesc);
                                String attachID = val.getAsString("ATTACH_ID");
                                String attachData = val.getAsString("ATTACH_DATA");
                                String attachDesc = "";

                                imgTypeIcon.setImageBitmap(Activity_Browse.getThumbnailBitmap(mContext, val));
                                tvAttachID.setText(attachID);
                                // The ATTACH_ID prefix picks the description; drawings, images and
                                // recordings keep their full ID as the shown name.
                                if (attachID.startsWith("drawing:")) {
                                    attachDesc = "Drawing";
                                } else if (attachID.startsWith("image:")) {
                                    attachDesc = "Image";
                                } else if (attachID.startsWith("recording:")) {
                                    attachDesc = "Recording";
                                } else if (attachID.startsWith("contact:")) {
                                    attachDesc = "Contact";
                                    // Shows the second colon-separated field of ATTACH_DATA with
                                    // commas spaced, so "k:A,B" is shown as "A, B"; data without a
                                    // colon throws and is only logged.
                                    attachID = attachData.split(":")[1].replace(",", ", ");
                                } else if (attachID.startsWith("group:")) {
                                    attachDesc = "Contact Group";
                                    attachID = attachData.split(":")[1];
                                } else {
                                    // For an unknown prefix the raw ATTACH_DATA is shown and the
                                    // description stays empty.
                                    attachID = attachData;
                                }
                                tvName.setText(attachID);
                                tvDesc.setText(attachDesc);
                            } catch (Exception ex) {
                                Log.e("onBindView", ex.toString());
                            }
                        }

                        @Override
                        public void onClick(RecyclerListAdapter adapter, View view, final int position) {
                            try {
                                String attachID = ((ContentValues) alAttachments.get(position)).getAsString("ATTACH_ID");
                                // The defaults apply when no prefix matches: the drawing viewer
                                // opens with request code 0, which validateAttachResult rejects.
                                Class<?> attachActivity = Activity_DrawView.class;
                                int requestCode = 0;
                                if (attachID.startsWith("drawing:")) {
                                    attachActivity = Activity_DrawView.class;
                                    // Viewer codes are the picker codes plus 5 (145, 135, 115,
                                    // 155, 165), which lets validateAttachResult tell returning
                                    // viewers from returning pickers.
                                    requestCode = 145;
                                } else if (attachID.startsWith("image:")) {
                                    attachActivity = Activity_ShowImage.class;
                                    requestCode = 135;
                                } else if (attachID.startsWith("recording:")) {
                                    attachActivity = Activity_Recording.class;
                                    requestCode = 115;
                                } else if (attachID.startsWith("contact:")) {
                                    attachActivity = Activity_ContactView.class;
                                    requestCode = 155;
                                } else if (attachID.startsWith("group:")) {
                                    attachActivity = Activity_GroupsMembers.class;
                                    requestCode = 165;
                                }
                                Intent viewerIntent = new Intent(mContext.getApplicationContext(), attachActivity);
                                viewerIntent.putExtra("attach_id", attachID);
                                viewerIntent.putExtra("attach_data", ((ContentValues) alAttachments.get(position)).getAsString("ATTACH_DATA"));
                                // Viewers open read-only unless EditMode is set.
                                viewerIntent.putExtra("attach_readonly", !EditMode);
                                ((Activity) mContext).startActivityForResult(viewerIntent, requestCode);
                            } catch (Exception ex) {
                                Log.e("onClick", ex.toString());
                            }
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                            // Long press, swipe dismiss and drag moves are all declined by
                            // returning false.
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                            return false;
                        }
                    }
                            );
                }
            }

            // initialize array adapter
            if (raAttachments == null) {
                // Fallback when the layout has no list, so raAttachments is never null after
                // construction unless an exception is thrown before this line.
                raAttachments = new RecyclerListAdapter<>();
            }

        } catch (Exception ex) {
            Log.e("initialize", ex.toString());
        }

    }


    public boolean onClick(View targetView) {
        // True means the view was handled; an exception thrown after the switch starts still
        // returns true.
        boolean returnValue = true;

        try {
            switch (targetView.getId()) {
                case R.id.imgContact:
                case R.id.imgImageGallery:
                case R.id.imgImageCamera:
                case R.id.imgRecord:
                    // These four sources need a runtime permission, so they go through the
                    // permission check before launching.
                    checkPermissionAndClick(targetView);
                    break;

                case R.id.imgContactGroup:
                    Intent contactGroupAct = new Intent(mContext, Activity_ContactGroups.class);
                    // VIEW_MODE 0 is passed to the group picker; its result returns with request
                    // code 160.
                    contactGroupAct.putExtra("VIEW_MODE", 0);
                    ((Activity) mContext).startActivityForResult(contactGroupAct, 160);
                    break;

                case R.id.imgImageDraw:
                    Intent drawingACT = new Intent(mContext, Activity_DrawView.class);
                    ((Activity) mContext).startActivityForResult(drawingACT, 140);
                    break;

                default:
                    // Unknown views return false so the caller can handle them itself.
                    returnValue = false;
            }
        } catch (Exception ex) {
        }
        return returnValue;
    }

    // ==========================================================================================
    // permission check validation methods
    //

    private void checkPermissionAndClick(final View view) {

        final String[] perm;
        // Maps each view to the permission set it needs; views not listed get null and nothing is
        // launched.
        switch (view.getId()) {
            case R.id.imgContact:
            case R.id.imgbtnContact:
                perm = PermissionManager.PERMISSION_CONTACTS;
                break;
            case R.id.imgImageGallery:
                perm = PermissionManager.PERMISSION_STORAGE;
                break;
            case R.id.imgImageCamera:
                perm = PermissionManager.PERMISSION_CAMERA;
                break;
            case R.id.imgRecord:
                perm = PermissionManager.PERMISSION_RECORD;
                break;
            case R.id.btnCall:
            case R.id.btnSMS:
                perm = PermissionManager.PERMISSION_TELEPHONE;
                break;
            default:
                perm = null;
                break;
        }

        if (perm != null) {
            PermissionManager.getInstance((Activity) mContext)
                    .set(new PermissionManager.AfterPermissions() {
                        @Override
                        public void afterResult(int id) {
                            // The callback runs after any permission result, so the launch happens
                            // only if the permissions are actually held at that point.
                            if (PermissionManager.hasSelfPermission((Activity) mContext, perm)) {
                                validatePermissionAndClick(view);
                            }
                        }
                    }).request(perm);
        }
    }

    private void validatePermissionAndClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtnContact:
                // Uses request code 240, which validateAttachResult does not list, so its result
                // returns false there.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                ((Activity) mContext).startActivityForResult(intent, 240);
                break;

            case R.id.imgContact:
                Intent contactACT = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                ((Activity) mContext).startActivityForResult(contactACT, 150);
                break;

            case R.id.imgImageGallery:
                Intent imgACT = new Intent(Intent.ACTION_PICK);
                imgACT.setType("image/*");
                ((Activity) mContext).startActivityForResult(imgACT, 120);
                break;

            case R.id.imgImageCamera:
                // callCameraIntent starts the camera with code 130 and returns the target file,
                // whose URI is kept for the result.
                cameraImgUri = Uri.fromFile(Activity_Browse.callCameraIntent(mContext, 130));
                break;

            case R.id.imgRecord:
                Intent recordingACT = new Intent(mContext, Activity_Recording.class);
                ((Activity) mContext).startActivityForResult(recordingACT, 110);
                break;

            default:
                break;
        }
    }

    // ==========================================================================================
    // attachment local protocols
    //

    public boolean validateAttachResult(int requestCode, int resultCode, Intent data) {
        boolean isDataValid = true;
        // Picker codes must end with RESULT_OK; viewer codes must end with -101 or -102; every
        // other code is rejected before any data is read.
        switch (requestCode) {
            case 110:
            case 120:
            case 130:
            case 140:
            case 150:
            case 160:
                if (resultCode != Activity.RESULT_OK) {
                    isDataValid = false;
                }
                break;

            // results of the attachment viewers opened from the list
            case 115:
            case 135:
            case 145:
            case 155:
            case 165:
                if (resultCode != -101 && resultCode != -102) {
                    isDataValid = false;
                }
                break;

            default:
                isDataValid = false;
                break;
        }
        if (!isDataValid) {
            return isDataValid;
        }
        try {
            String spanType = "";
            String spanData = "";
            // 128 by 128 is the size stored for attachments whose source supplies no size.
            int spanX = 128;
            int spanY = 128;
            String action = "add";
            switch (requestCode) {
                case 130:
                    spanType = "image";
                    // If cameraImgUri is null, for example on a new helper, the exception is
                    // caught and the method returns false.
                    spanData = cameraImgUri.getPath();
                    break;

                case 120:
                    spanType = "image";
                    spanData = Activity_Browse.uriToPathI(mContext, data.getData().toString());
                    break;

                case 140:
                    spanType = "drawing";
                    spanData = data.getStringExtra("attach_data");
                    // Drawing sizes come from the result; a missing extra gives 0.
                    spanX = data.getIntExtra("attach_width", 0);
                    spanY = data.getIntExtra("attach_height", 0);
                    break;

                case 115:
                case 145:
                    // For viewer results spanType holds the full ATTACH_ID from the extras, not
                    // just a type, because update and delete look entries up by ID.
                    spanType = data.getStringExtra("attach_id");
                    // -101 deletes the entry; -102 updates its data, and only drawings (145) also
                    // update their size.
                    if (resultCode == -101) {
                        action = "delete";
                        spanData = "";
                    } else {
                        spanData = data.getStringExtra("attach_data");
                        if (requestCode == 145) {
                            spanX = data.getIntExtra("attach_width", 0);
                            spanY = data.getIntExtra("attach_height", 0);
                        }
                        action = "update";
                    }
                    break;

                case 135:
                case 155:
                case 165:
                    spanType = data.getStringExtra("attach_id");
                    // Images, contacts and groups have no edit path, so a valid viewer result
                    // always deletes them.
                    action = "delete";
                    spanData = "";
                    break;

                case 110:
                    spanType = "recording";
                    spanData = data.getStringExtra("attach_data");
                    break;

                case 150:
                    spanType = "contact";
                    spanData = Activity_DrawView.getContactAsAttachString(mContext, data.getData());
                    break;

                case 160:
                    spanType = "group";
                    spanData = ContactGroups.getAttachedID(data);
                    break;
            }

            if (isDataValid) {
                if (action.equals("add")) {
                    // action stays "add" for every picker code, so new entries get a fresh ID from
                    // attachContent.
                    attachContent(spanType, spanData, spanX, spanY, alAttachments, edEditMemo);
                } else if (action.equals("update")) {
                    updateContent(spanType, spanData, spanX, spanY, alAttachments, edEditMemo);
                } else if (action.equals("delete")) {
                    deleteContent(spanType, spanData, spanX, spanY, alAttachments, edEditMemo);
                }

                if (edEditMemo != null) {
                    // Spans are rebuilt from the whole list after each change so the memo's tags
                    // match the current attachments.
                    Activity_DrawView.setSpans(mContext, edEditMemo, (ArrayList<ContentValues>) alAttachments, false);
                }
                if (rvAttachments != null) {
                    // Only the adapter is notified here; the count views change when
                    // refreshAttachments runs.
                    raAttachments.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            // Any failure, such as missing result data, is logged and reported as an invalid
            // result.
            Log.e("validateAttachResult", ex.toString(), ex);
            isDataValid = false;
        }

        return isDataValid;
    }

    public void attachContent(String attachType, String attachData, int spanX, int spanY, ArrayList<T> m_alAttachments, EditText editMemo) {
        // IDs are the type plus the current milliseconds, for example "image:12345"; two adds in
        // the same millisecond would get equal IDs.
        String attachID = attachType + ":" + String.valueOf(System.currentTimeMillis());
        ContentValues val = new ContentValues();
        val.put("TYPE", "");
        val.put("PID", "");
        val.put("ATTACH_ID", attachID);
        val.put("ATTACH_DATA", attachData);
        val.put("SIZE_X", spanX);
        val.put("SIZE_Y", spanY);

        // A trailing null entry is kept last: [a, null] becomes [a, val, null].
        if (m_alAttachments.size() > 0 && m_alAttachments.get(m_alAttachments.size() - 1) == null) {
            m_alAttachments.add(m_alAttachments.size() - 1, (T) val);
        } else {
            m_alAttachments.add((T) val);
        }
        if (editMemo != null) {
            // A selection start of -1 (no cursor) is clamped to 0, so the tag goes at the start of
            // the text.
            int insertPos = Math.max(editMemo.getSelectionStart(), 0);
            editMemo.getText().insert(insertPos, "[" + attachID + "]");
            int cursorPos = insertPos + ("[" + attachID + "]").length();
            // The cursor moves just past the inserted tag, clamped to the text length.
            editMemo.setSelection((cursorPos) > editMemo.getText().length() ? editMemo.getText().length() : cursorPos);
            // Two blank lines are added when the tag ends within five characters of the end: with
            // length 20 and cursor 16, 18 >= 17 appends; with cursor 14, 16 >= 17 does not.
            if ((cursorPos+2) >= editMemo.getText().length()-3) {
                editMemo.append("\n\n");
            }
        }
    }

    public void updateContent(String attachID, String attachData, int spanX, int spanY, ArrayList<T> m_alAttachments, EditText editMemo) {
        // A negative index from attachIndex leaves the list unchanged; the memo text is not
        // touched by an update.
        int attachPosition = Attachments.attachIndex((ArrayList<ContentValues>) m_alAttachments, attachID);
        if (attachPosition >= 0) {
            ((ContentValues) m_alAttachments.get(attachPosition)).put("ATTACH_DATA", attachData);
            ((ContentValues) m_alAttachments.get(attachPosition)).put("SIZE_X", spanX);
            ((ContentValues) m_alAttachments.get(attachPosition)).put("SIZE_Y", spanY);
        }
    }

    public void deleteContent(String attachID, String attachData, int spanX, int spanY, ArrayList<T> m_alAttachments, EditText editMemo) {
        int attachPosition = Attachments.attachIndex((ArrayList<ContentValues>) m_alAttachments, attachID);
        if (attachPosition >= 0) {
            if (editMemo != null) {
                // Only the first "[ID]" tag in the memo is removed; if no tag is found the text is
                // left as is.
                int tagStart = editMemo.getText().toString().indexOf("[" + attachID + "]");
                int tagEnd = tagStart + ("[" + attachID + "]").length();
                if (tagStart >= 0) {
                    editMemo.getText().replace(tagStart, tagEnd, "");
                }
                int cursorPos = Math.max(editMemo.getSelectionStart(), 0);
                // After the text shrinks, the cursor is clamped so it never points past the end.
                editMemo.setSelection((cursorPos) > editMemo.getText().length() ? editMemo.getText().length() : cursorPos);
            }
            // The list entry is removed only when the ID was found, after its tag has been taken
            // out of the memo.
            m_alAttachments.remove(attachPosition);
        }
    }
}
