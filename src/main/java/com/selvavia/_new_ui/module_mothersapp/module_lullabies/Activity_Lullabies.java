/*
 * Hosts the lullaby list screen. onCreate sets up the base layout, adds the lullaby filter bar to
 * the search toolbar, and attaches Fragment_Lullabies with the launching intent's extras. Clicks
 * are forwarded to the first attached fragment. A picked file is copied into the temporary folder
 * and handed to Activity_LullabyEntry for naming and saving.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.filters.Filters_Lullaby;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Activity_Lullabies extends Activity_Main {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setModeToContent();
        setContainerView(0, R.menu.__base);
        setHandles(true, true);

        View editLayout = getLayoutInflater().inflate(R.layout.__filter_lullaby, null);
        llSearchToolBar.addView(editLayout);

        llSearchControls.setVisibility(View.GONE);
        fabActions.setVisibility(View.GONE);

        // The Filters_Lullaby instance passed here is the filter that Fragment_Lullabies later
        // reads its language from.
        attachFragment(Fragment_Lullabies.newInstance(getIntent().getExtras()), true, 0, new Filters_Lullaby(this));
    }

    @Override
    public void onClick(View v) {
        // get the current fragment and pass the click event to that
        try {
            // Only the first fragment in the manager receives clicks. If none is attached, the
            // exception from get(0) is caught and printed.
            FragmentEx f = (FragmentEx) getSupportFragmentManager().getFragments().get(0);
            f.onClick(v);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQ_ADD_LULLABY:
                // file picked
                if(resultCode == RESULT_OK) {
                    try {
                        // The picked content URI is copied into DirHelper.DIR_TEMP. The entry
                        // screen opens only when that copy exists as a regular file, and it gets
                        // the copy's absolute path in the "filepath" extra.
                        File file = FileUtils.saveAfterPick(context, data.getData(), DirHelper.DIR_TEMP);
                        if (file != null && file.exists() && file.isFile()) {
                            Intent i = new Intent(this, Activity_LullabyEntry.class);
                            i.putExtra("filepath", file.getAbsolutePath());
                            // The entry screen's result comes back with REQ_EDIT_DATA, which falls
                            // to the default branch below, so the base class handles it.
                            startActivityForResult(i, REQ_EDIT_DATA);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
