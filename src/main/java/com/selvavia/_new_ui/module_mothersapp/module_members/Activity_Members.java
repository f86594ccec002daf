/*
 * Hosts the members list screen: after base setup it attaches a Fragment_Members built from the
 * launching intent's extras, so a view mode passed by the caller reaches the fragment.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_members;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Members extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setContainerView(0, R.menu.__members);
        setHandles(true, true);
        attachFragment(Fragment_Members.newInstance(getIntent().getExtras()), false, 0, null);
    }
}
