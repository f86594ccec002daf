package main.java.com.selvavia._new_ui.module_phone;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

/**
 * The phone's call log (160) with the search box; the caller's extras ("searchString", "TODAY",
 * "TYPE") go to Fragment_CallLog unchanged.
 */
public class Activity_Phone_CallLog extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModeToContent();

        setContainerView(0, 0);
        setHandles(true, true);

        Bundle argBundle = getIntent().getExtras();

        attachFragment(Fragment_CallLog.newInstance(argBundle), true, R.string.title_activity_calllogs, null);
    }
}
