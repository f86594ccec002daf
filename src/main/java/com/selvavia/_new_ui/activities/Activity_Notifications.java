/*
 * Shows one UsageNotifications.NotificationItem taken from the serializable "item" extra: its
 * title, its long HTML body in a WebView, and up to two action buttons labelled from the item.
 * Opening the screen calls updateAlertOn with the item's id on the shared UsageNotifications
 * instance. The action buttons and a callback from the web content both go through performAction
 * with the item's source and section; after a button click the screen closes.
 */
package main.java.com.selvavia._new_ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_Notifications extends ActivityEx
{
    //==============================================================================================
    TextView    tvTitle;
    ImageButton imgBtnClose;
    WebView     wvContent;
    Button      btnAction1;
    Button      btnAction2;

    UsageNotifications notifications;
    UsageNotifications.NotificationItem mItem;
    //----------------------------------------------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_notifications);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        Window w          = getWindow();
        // The window takes 96% of the display width and 80% of its height, so a 1080×1920 px
        // screen gives 1036×1536.
        w.setLayout((int) (((double)dm.widthPixels) * 0.96), (int) (((double)dm.heightPixels)*0.80));

        tvTitle     = findViewById(R.id.tvTitle);
        imgBtnClose = findViewById(R.id.imgBtnClose);
        wvContent   = findViewById(R.id.wvContent);
        btnAction1 = findViewById(R.id.btnAction1);
        btnAction2 = findViewById(R.id.btnAction2);

        notifications = UsageNotifications.getInstance(context, Db);

        mItem = (UsageNotifications.NotificationItem) getIntent().getSerializableExtra("item");
        // Without an item, the views keep their layout defaults and updateAlertOn is not called.
        if(mItem != null)
        {
            tvTitle.setText(mItem.mTitle);
            // The Runnable passed to setWebView runs the same action as btnAction1.
            UsageNotifications.setWebView(context, wvContent, mItem.mLongHTML, new Runnable() { @Override public void run()
            {
                notifications.performAction(R.id.btnAction1, mItem.mSource, mItem.mSection);
            }});

            btnAction1.setText(mItem.mAction1);
            // An empty label hides its button, so an item with no actions shows no action buttons.
            btnAction1.setVisibility((mItem.mAction1.equals(""))? View.GONE : View.VISIBLE);

            btnAction2.setText(mItem.mAction2);
            btnAction2.setVisibility((mItem.mAction2.equals(""))? View.GONE : View.VISIBLE);

            notifications.updateAlertOn(mItem.mID);
        }
    }
    //----------------------------------------------------------------------------------------------
    public void onClick(View v)
    {
        try
        {
            // The close button and both action buttons reach onBackPressed after the switch; any
            // other view returns early and leaves the screen open. If mItem is null, an action
            // click throws while building the performAction arguments; this is logged and the
            // screen stays open.
            switch(v.getId())
            {
                case R.id.imgBtnClose:
                {
                    break;
                }
                case R.id.btnAction1:
                case R.id.btnAction2:
                {
                    // v.getId() tells performAction which of the two actions was chosen.
                    notifications.performAction(v.getId(), mItem.mSource, mItem.mSection);
                    break;
                }
                default:
                    return;
            }
            onBackPressed();
        }
        catch (Exception e)
        {
            Log.e("onClick", e.toString());
        }
    }
    //----------------------------------------------------------------------------------------------

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch(item.getItemId())
        {
            // The up button finishes the activity.
            case android.R.id.home:
            {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);

    }
    //==============================================================================================
    private void showScreen(View view)
    {

    }
    private void saveScreen()
    {

        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        Bitmap b = view.getDrawingCache();
        if(b == null)
        {
            MsgHelper.ToastIt("Invalid Image");
        }
        else
        {
            ImageUtils.saveBitmap(b, new File(DirHelper.DIR_IMG_TMP + DirHelper.DIR_SEPARATOR + "temp1.jpg"));
            IntentCalls.openAFile(this, DirHelper.DIR_IMG_TMP + DirHelper.DIR_SEPARATOR + "temp1.jpg", "image/jpeg");
        }
        view.setDrawingCacheEnabled(false);
    }

}
