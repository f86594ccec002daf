/*
 * Opens the apps module as a full screen in content mode with the add/close menu, and attaches
 * Fragment_Apps with this activity's intent extras as its arguments.
 */
package main.java.com.selvavia._new_ui.module_apps;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Apps extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModeToContent();

        setContainerView(0, R.menu.ja_menu_add_close);
        setHandles(true, true);

        Bundle argBundle = getIntent().getExtras();

        attachFragment(Fragment_Apps.newInstance(argBundle), true, R.string.label_module_apps, null);

    }
}
