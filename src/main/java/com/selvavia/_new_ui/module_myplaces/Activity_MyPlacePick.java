/*
 * Shows the my-places list in pick mode. It puts the search text and a pickMode extra, which
 * defaults to true, into the intent extras, and those extras then go to the attached
 * Fragment_MyPlaces.
 */
package main.java.com.selvavia._new_ui.module_myplaces;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;

public class Activity_MyPlacePick extends Activity_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().putExtra("searchString", edSearchFor.getText().toString());
        getIntent().putExtra("pickMode", getIntent().getBooleanExtra("pickMode", true));
        setModeToContent();
        setContainerView(0, 0);
        hideControls();
        setHandles(true, true);
        attachFragment(Fragment_MyPlaces.newInstance(getIntent().getExtras()), true, R.string.label_my_places, null);
    }

}
