/*
 * Shows one help page in a dialog-style window that is 95% of the screen wide and as tall as its
 * content. The page comes from the "fileName" extra and is handed to UsageNotifications.setWebView
 * with no follow-up action. The close button routes through onBackPressed, which simply defers to
 * the base class.
 */
package main.java.com.selvavia._new_ui.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_Help_Popup extends ActivityEx
{
    //==============================================================================================
    WebView wvContent;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_help_popup);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is scaled from the display, so a 1080 px wide screen gives 1026 px.
        // WRAP_CONTENT lets the height follow the layout.
        getWindow().setLayout((int) (metrics.widthPixels * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);

        wvContent = findViewById(R.id.wvContent);
        String fileName = getIntent().getStringExtra("fileName");

        UsageNotifications.setWebView(context, wvContent, fileName, null);
    }
    //----------------------------------------------------------------------------------------------
    public void onClick(View v)
    {
        try
        {
            // Only imgBtnClose is handled; any other view passed here does nothing.
            switch(v.getId())
            {
                case R.id.imgBtnClose:
                {
                    onBackPressed();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("onClick", e.toString());
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    //==============================================================================================
}
