/*
 * Opens the assets module as a full screen in content mode with the __assets menu, attaching
 * Fragment_Assets with the intent extras as arguments and a Filters_Assets instance built on this
 * activity.
 */
package main.java.com.selvavia._new_ui.module_assets;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.filters.Filters_Assets;

public class Activity_Assets extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModeToContent();

        setContainerView(0, R.menu.__assets);
        setHandles(true, true);

        Bundle argBundle = getIntent().getExtras();

        attachFragment(Fragment_Assets.newInstance(argBundle), true, R.string.label_module_assets, new Filters_Assets(this));

    }
}
