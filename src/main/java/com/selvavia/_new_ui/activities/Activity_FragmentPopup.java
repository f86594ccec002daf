/*
 * Runs the parent's fragment setup, then shrinks the window to 96% of the screen width and 80% of
 * its height (1080×1920 gives 1036×1536) and hides the search toolbar.
 */
package main.java.com.selvavia._new_ui.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

public class Activity_FragmentPopup extends Activity_FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        getWindow().setLayout((int) ((double) dm.widthPixels * 0.96), (int) ((double) dm.heightPixels * 0.8));
        llSearchToolBar.setVisibility(View.GONE);
    }
}
