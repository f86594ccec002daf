/*
 * Screen that shows the user's own log. It sets up the base activity for content mode with the
 * diary menu and handles, then hosts a Fragment_MyLog built from the launching intent's extras,
 * along with a Filters_MyLogs filter.
 */
package main.java.com.selvavia._new_ui.module_mylogs;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.filters.Filters_MyLogs;

public class Activity_MyLog extends Activity_Main {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setContainerView(0, R.menu. __diary_mylog);
        setHandles(true, true);

        // Attach Fragment
        attachFragment(Fragment_MyLog.newInstance(getIntent().getExtras()), true, R.string.label_my_log, new Filters_MyLogs(this));

    }

}
