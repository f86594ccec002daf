package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.alarm_manager.Service_Indexing;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;

/**
 * Picks a phone contact to open its keep-in-touch profile. Fragment_OpenContactProfile lists the
 * contacts and opens Activity_ContactProfileEdit for the one tapped.
 */
public class Activity_OpenContactProfile extends Activity_Base {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setModeToContent();
		setContainerView(0, 0);
		hideControls();
		setHandles(true, true);

		attachFragment(Fragment_OpenContactProfile.newInstance(getIntent().getExtras()), true, R.string.contact_profile, null);
	}

	/**
	 * Reads the call log into the active contact profiles (last call time and, where asked, call
	 * log copies), then runs onDone on the main thread.
	 *
	 * @param progress a view shown while the call log is read, or null.
	 */
	public static void syncCallLog(Context context, final View progress, final Runnable onDone) {
		try {
			if (progress != null) progress.setVisibility(View.VISIBLE);
			new Service_Indexing.CallLogIndex(context, () -> {
				if (progress != null) progress.setVisibility(View.GONE);
				if (onDone != null) onDone.run();
			}).process();
		} catch (Exception e) {
			e.printStackTrace();
			if (progress != null) progress.setVisibility(View.GONE);
		}
	}
}
