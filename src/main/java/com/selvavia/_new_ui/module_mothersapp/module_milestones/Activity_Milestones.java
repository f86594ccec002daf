/*
 * Hosts Fragment_Milestones in the shared main-activity shell: onCreate sets content mode and the
 * milestones menu, then attaches the fragment with the launching intent's extras.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones;

import android.os.Bundle;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Milestones extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setContainerView(0, R.menu.__milestones);
        setHandles(true, true);

        attachFragment(Fragment_Milestones.newInstance(getIntent().getExtras()), false, 0, null);
    }


    @Override
    public void onClick(View view) {
        // Clicks go to the first attached fragment; a missing or non-FragmentEx fragment only
        // prints a stack trace.
        try {
            ((FragmentEx) getSupportFragmentManager().getFragments().get(0)).onClick(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
