/*
 * Shows a guidance entry's nested follow-up pages in a window sized to the display. onCreate reads
 * ID, finishes when it is 0, opens the record and calls showNextGuide. showNextGuide replaces the
 * record's data with its MORE_DATA bundle, so the first page shown is the first nested page, not
 * the entry itself. Each More click goes one level deeper. MODULE holds the shown page's module id
 * and decides whether Try Now runs an action or just closes.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_GuidanceMore extends ActivityEx implements View.OnClickListener {

    TextView tvTitle, tvDescription, btnSkip, btnLater, btnTryNow, btnMoreData;
    LinearLayout llEditPanel;
    ImageButton imgBtnClose;

    DatabaseHandler_Helps handler_helps;
    Table_Guidances mGuidance;

    int ID = 0;
    int MODULE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_guidance_more);

        //region Size As Per Display...
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Window takes 96% of display width and 80% of height, truncated: a 1080x1920 display
        // gives 1036x1536.
        getWindow().setLayout((int) ((double) dm.widthPixels * 0.96), (int) ((double) dm.heightPixels * 0.8));
        //endregion

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDescription = findViewById(R.id.tvDescription);
        btnSkip = findViewById(R.id.btnSkip);
        btnLater = findViewById(R.id.btnLater);
        btnTryNow = findViewById(R.id.btnTryNow);
        btnMoreData = findViewById(R.id.btnMoreData);

        llEditPanel = findViewById(R.id.llEditPanel);
        imgBtnClose = findViewById(R.id.imgBtnClose);

        handler_helps = new DatabaseHandler_Helps(context);
        ID = getIntent().getIntExtra("ID", 0);
        // This value is replaced right away, because showNextGuide resets MODULE before reading
        // the page's own module id.
        MODULE = getIntent().getIntExtra("MODULE", 0);

        // finish() does not return from onCreate, so the else keeps the rest from running with no
        // record.
        if (ID == 0)
            finish();
        else {
            // Here Skip acts as Close; Later and the edit panel are hidden.
            btnSkip.setText(R.string.action_close);

            btnLater.setVisibility(View.GONE);
            llEditPanel.setVisibility(View.GONE);

            btnSkip.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnTryNow.setPaintFlags(btnTryNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnMoreData.setPaintFlags(btnMoreData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            mGuidance = new Table_Guidances();
            // Loads the record by ID into mGuidance; showNextGuide then replaces its data page by
            // page.
            mGuidance.open(handler_helps, ID);
            showNextGuide();

            btnMoreData.setOnClickListener(this);
            btnSkip.setOnClickListener(this);
            btnTryNow.setOnClickListener(this);
            imgBtnClose.setOnClickListener(this);
        }
    }

    private void showNextGuide() {
        try {
            // Reset first so that a page without MORE_DATA, or a failure, leaves Try Now simply
            // closing the screen.
            MODULE = 0;
            if (mGuidance.getData().containsKey("MORE_DATA")) {
                // The nested bundle is taken out before clear() so it survives and becomes the
                // record's whole data.
                Bundle bundle = mGuidance.getData().getBundle("MORE_DATA");
                mGuidance.getData().clear();
                mGuidance.setData(bundle);

                tvTitle.setText(mGuidance.getFieldTitle());
                tvDescription.setText(mGuidance.getFieldDescription());
                // More stays visible only while the new page has its own nested page: for A→B→C, B
                // shows first, More shows C, then More hides.
                btnMoreData.setVisibility(mGuidance.getData().containsKey("MORE_DATA") ? View.VISIBLE : View.GONE);

                MODULE = mGuidance.getFieldGuideModuleId();
                // A positive module id makes the button start an action; otherwise it just
                // acknowledges.
                btnTryNow.setText(MODULE > 0 ? R.string.action_try_now : R.string.action_got_it);
            } else
                btnMoreData.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Common...
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnMoreData:
                    showNextGuide();
                    break;

                case R.id.btnSkip:
                case R.id.imgBtnClose:
                    finish();
                    break;

                case R.id.btnTryNow:
                    if (MODULE > 0) {
                        GuideModuleIDs moduleIDs = GuideModuleIDs.init();
                        GuideModuleIDs.Module module = moduleIDs.getModule(MODULE);
                        if (module != null) {
                            moduleIDs.performAction(this, module);

                            // The record is reopened from the database because mGuidance's data
                            // now holds a nested page; the fresh copy gets current item "T" and is
                            // saved.
                            Table_Guidances guidance = new Table_Guidances();
                            guidance.open(handler_helps, ID);
                            guidance.setFieldCurrentItem("T");
                            guidance.saveEx(handler_helps);

                            finish();
                        } else
                            MsgHelper.ToastIt("No Action, Sorry...");
                    } else
                        finish();

                    break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }
    //endregion
}
