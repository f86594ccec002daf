/*
 * Hosts Fragment_MothersWorld: after the base setup it switches to content mode, sets the base
 * menu and handles, then attaches the fragment built from the intent's extras.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_mothers_world;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_MothersWorld extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModeToContent();
        setContainerView(0, R.menu.__base);
        setHandles(false,true);

        attachFragment(Fragment_MothersWorld.newInstance(getIntent().getExtras()),false,0,null);

    }
}
