/*
 * Shows an error text, taken from the launching Intent's EXTRA_TEXT, in a dialog-sized window and
 * lets the user send it or close. The text gets a localized heading and is shown collapsed to one
 * line; when it wraps, a tap toggles the full text. Send checks the connection and calls
 * RetrofitApi.errorReport. Its listener disables the controls and shows rlSender while the request
 * runs, and back presses are ignored during that time. Success shows a toast and closes the
 * activity; failure shows a toast and keeps it open.
 */
package main.java.com.selvavia._new_ui.error_and_feedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class ActivitySendError extends AppCompatActivity implements View.OnClickListener {

    private TextView tvErrorDetails;
    private Button btnClose, btnSendReport;
    private ScrollView svErrorDetails;
    private String mErrorString = "";
    private RelativeLayout rlSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog-sized window do not close it; only the buttons or back can.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.__activity_send_error_report);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window takes 96% of the display width and 80% of its height; on a 1080x1920 screen
        // that is 1036x1536 pixels once the int cast truncates.
        getWindow().setLayout((int) (dm.widthPixels * 0.96), (int) (dm.heightPixels * 0.8));
        tvErrorDetails = findViewById(R.id.tvErrorDetails);
        svErrorDetails = findViewById(R.id.svErrorDetails);
        btnClose = findViewById(R.id.btnClose);
        btnSendReport = findViewById(R.id.btnSendReport);
        rlSender = findViewById(R.id.rlSender);
        mErrorString = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // A missing or empty extra leaves the string empty, which later hides the details view.
        // Otherwise the localized heading is prepended, and this combined text is also what gets
        // sent.
        mErrorString = TextUtils.isEmpty(mErrorString) ? "" : getResources().getString(R.string.error_details) + "\n" + mErrorString;
        tvErrorDetails.setText(mErrorString);
        // The visibility of rlSender doubles as the sending flag that onBackPressed checks.
        rlSender.setVisibility(View.GONE);
        // Must follow setText, because it decides visibility and collapsing from the text already
        // set.
        setupTextView();
        setupButtons();
    }

    private void setupTextView() {
        try {
            setupTextView(tvErrorDetails, svErrorDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupButtons() {
        try {
            btnClose.setOnClickListener(this);
            btnSendReport.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnSendReport:
                    sendErrorReport();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While a request runs the back press is dropped, so the activity stays until onFinish
        // hides rlSender.
        if (rlSender.getVisibility() == View.VISIBLE) return;
        super.onBackPressed();
    }

    private void sendErrorReport() {
        try {
            // When the connection check fails, no request is made and no listener method runs.
            if (!Http.checkConnection(this)) {
                return;
            }
            // onStart is called before errorReport returns; onFinish and onResult come later from
            // the network callback.
            RetrofitApi.errorReport(this, mErrorString, new RetrofitApi.AsyncListener() {
                @Override
                public void onStart() {
                    btnClose.setEnabled(false);
                    btnSendReport.setEnabled(false);
                    tvErrorDetails.setEnabled(false);
                    rlSender.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    btnClose.setEnabled(true);
                    btnSendReport.setEnabled(true);
                    tvErrorDetails.setEnabled(true);
                    rlSender.setVisibility(View.GONE);
                }

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        Toast.makeText(ActivitySendError.this, R.string.send_error_success, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ActivitySendError.this, R.string.send_error_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collapses the text to one line and lets a tap toggle the full text when it is longer.
    private static void setupTextView(final TextView textView, final View view) {
        try {
            // Whitespace-only text counts as empty and hides the whole container.
            if (TextUtils.isEmpty(textView.getText().toString().trim())) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                textView.setMaxLines(1);
                // The check is deferred until after layout, because getLineCount returns 0 while
                // the view has no layout yet.
                textView.post(() -> {
                    if (textView.getLineCount() > 1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_inverted_32dp, 0);
                        textView.setOnClickListener(v -> {
                            if (textView.getMaxLines() == 1) {
                                // The expanded state allows up to 100 lines; a maxLines value of 1
                                // is what marks the collapsed state.
                                textView.setMaxLines(100);
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_up_inverted_32dp, 0);
                            } else {
                                textView.setMaxLines(1);
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_inverted_32dp, 0);
                            }
                        });
                    } else {
                        // When the text fits on one line, there is no arrow and no tap listener.
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
