package main.java.com.selvavia._new_ui.module_scribbles;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.filters.Filters_Scribble;

/**
 * Scribbles module screen: hosts Fragment_Scribbles with the scribble filter panel. The caller's
 * extras (searchString, ACTIVE, FROM_SHARE, CUSTOM_CMD ...) become the fragment arguments.
 */
public class Activity_Scribbles extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModeToContent();

        setContainerView(0, R.menu.__scribbles);
        setHandles(true, true);

        // Fragment_Scribbles reads this panel through getFilter() and sorts through mSortHelper.
        attachFragment(Fragment_Scribbles.newInstance(getIntent().getExtras()), true, R.string.label_module_scribbles, new Filters_Scribble(this));
    }
}
