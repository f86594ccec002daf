/*
 * Hosts the projects screen. onCreate sets up the base activity in content mode with the projects
 * menu and handles, then attaches a Fragment_Projects built from the launching intent's extras.
 * onClick hands every view click to the first fragment the fragment manager holds.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_projects;

import android.os.Bundle;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Projects extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setModeToContent();
		setContainerView(0, R.menu.__projects);
		setHandles(true, true);

		Fragment_Projects fragment = Fragment_Projects.newInstance(getIntent().getExtras());
		attachFragment(fragment, false, 0, null);
	}

	@Override
	public void onClick(View v) {
		try {
			// This relies on the fragment attached in onCreate being at index 0. An empty list or
			// a fragment that is not a FragmentEx throws, and the error is only printed.
			FragmentEx fragment = (FragmentEx) getSupportFragmentManager().getFragments().get(0);
			fragment.onClick(v);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
