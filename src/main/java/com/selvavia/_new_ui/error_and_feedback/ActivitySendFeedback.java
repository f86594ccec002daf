/*
 * Lets the user write feedback, attach images and send both to the server through
 * RetrofitApi.feedback, in a dialog-sized window. Attach asks for storage permission and opens a
 * content chooser. onActivityResult then turns the pick into a local file via ImageHelper and
 * appends a Bundle with NAME, FILE and SIZE to alAttachments; both the list adapter and the upload
 * read that list. Rows can be removed, or tapped to open their file. During a send the listener
 * disables the buttons and shows rlSender, which also blocks back; success shows a toast and
 * finishes the activity.
 */
package main.java.com.selvavia._new_ui.error_and_feedback;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavia.musicplayer.ImageHelper;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class ActivitySendFeedback extends ActivityEx implements View.OnClickListener {

    private EditText edFeedback;
    private Button btnClose, btnSendFeedback;
    private RelativeLayout rlSender;
    private ImageButton btnAttach;
    private FastScrollRecyclerView rvAttachments;
    private RecyclerListAdapter<Bundle> raAttachments;
    /**
     * Shared list of attachment Bundles: the adapter displays it and sendFeedback uploads it, so
     * every add or remove must be followed by an adapter notify call.
     */
    private ArrayList<Bundle> alAttachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.__activity_send_feedback);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Same sizing as the error dialog: 96% of the display width and 80% of its height.
        getWindow().setLayout((int) (dm.widthPixels * 0.96), (int) (dm.heightPixels * 0.8));
        edFeedback = findViewById(R.id.edFeedback);
        btnClose = findViewById(R.id.btnClose);
        btnSendFeedback = findViewById(R.id.btnSendFeedback);
        rlSender = findViewById(R.id.rlSender);
        rvAttachments = findViewById(R.id.rvAttachments);
        btnAttach = findViewById(R.id.btnAttach);
        rlSender.setVisibility(View.GONE);
        setupButtons();
        setupAttachments();
    }

    private void setupButtons() {
        try {
            btnAttach.setOnClickListener(this);
            btnClose.setOnClickListener(this);
            btnSendFeedback.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAttachments() {
        try {
            alAttachments = new ArrayList<>();
            // The adapter is given alAttachments, and each row reads its data from that same list
            // by position.
            raAttachments = new RecyclerListAdapter<>(this, rvAttachments, R.layout.__attachment_small, alAttachments, 0, 2, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int pos) {
                    try {
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);
                        tvName.setText(alAttachments.get(pos).getString("NAME"));
                        // The row's position is stored as a string tag at bind time and parsed
                        // back on click; for example, the third row carries "2".
                        btnRemove.setTag(pos + "");
                        btnRemove.setOnClickListener(v -> {
                            try {
                                int removePos = Integer.parseInt(v.getTag().toString());
                                // Removes by index, through the int overload of remove.
                                alAttachments.remove(removePos);
                                // A full refresh rebinds every row, so the tags of rows after the
                                // removed one are renumbered; removing row 0 of three gives the
                                // other two rows tags 0 and 1.
                                raAttachments.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClick(RecyclerListAdapter adapter, View view, int pos) {
                    try {
                        // A tap opens the file whose absolute path was saved under FILE.
                        Activity_Browse.openAFile(ActivitySendFeedback.this, alAttachments.get(pos).getString("FILE"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View view, int pos) {
                    // The long-click, drag and swipe callbacks return false and do not touch the
                    // list, which changes only through the remove buttons and the picker.
                    return false;
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter adapter, int from, int to) {
                    return false;
                }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter adapter, int pos) {
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnAttach:
                    // The callback ignores the reported status and checks the storage permission
                    // itself; if the permission is still missing, nothing is opened.
                    PermissionManager.getInstance(this).set(permissionStatus -> {
                        if (PermissionManager.hasSelfPermission(ActivitySendFeedback.this, PermissionManager.PERMISSION_STORAGE)) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Only image content is offered in the chooser.
                            intent.setType("image/*");
                            // REQ_ATTACHMENTS is the request code matched in onActivityResult; change both
                            // together.
                            startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQ_ATTACHMENTS);
                        }
                    }).request(PermissionManager.PERMISSION_STORAGE);
                    break;
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnSendFeedback:
                    sendFeedback();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and results without data skip the attachment step.
        if (requestCode == REQ_ATTACHMENTS && resultCode == RESULT_OK && data != null) {
            try {
                // The picked content URI becomes a local file, and a null result adds nothing. Its
                // absolute path is what RetrofitApi.feedback reads when uploading.
                File f = ImageHelper.getResizedFile(this, data.getData(), false);
                if (f != null) {
                    Bundle b = new Bundle();
                    b.putString("NAME", f.getName());
                    b.putString("FILE", f.getAbsolutePath());
                    b.putLong("SIZE", f.length());
                    alAttachments.add(b);
                    // Announces only the new last row, for example index 2 after the third
                    // attachment.
                    raAttachments.notifyItemInserted(alAttachments.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The base class is called for every request code, including REQ_ATTACHMENTS, so other results still
        // reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while rlSender shows, as in the error activity.
        if (rlSender.getVisibility() == View.VISIBLE) return;
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        hideFocus(edFeedback);
        super.onPause();
    }

    private void sendFeedback() {
        try {
            if (!Http.checkConnection(this)) {
                return;
            }
            // The text is read at send time and the list is passed as is; an empty list gives an
            // empty array of file parts.
            RetrofitApi.feedback(this, edFeedback.getText().toString(), alAttachments, new RetrofitApi.AsyncListener() {
                @Override
                public void onStart() {
                    btnClose.setEnabled(false);
                    btnSendFeedback.setEnabled(false);
                    // Attach is disabled together with the other buttons for the length of the
                    // request.
                    btnAttach.setEnabled(false);
                    rlSender.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    btnClose.setEnabled(true);
                    btnSendFeedback.setEnabled(true);
                    btnAttach.setEnabled(true);
                    rlSender.setVisibility(View.GONE);
                }

                @Override
                public void onResult(boolean success) {
                    // Failure leaves the text and attachments in place so the user can send again.
                    if (success) {
                        Toast.makeText(ActivitySendFeedback.this, R.string.send_feedback_success, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ActivitySendFeedback.this, R.string.send_feedback_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
