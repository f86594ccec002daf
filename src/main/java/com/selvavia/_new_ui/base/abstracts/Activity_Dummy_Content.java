/*
 * Placeholder Activity_Main screen that switches to content mode, passes 0 and the __diary_view
 * menu to setContainerView, and calls setHandles(true, true).
 */
package main.java.com.selvavia._new_ui.base.abstracts;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Dummy_Content extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setModeToContent();
        setContainerView(0, R.menu.__diary_view);
        setHandles(true, true);
    }

}
