package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.module_phone.Fragment_Contacts;

public class Fragment_OpenContactProfile extends Fragment_Contacts {
	public Fragment_OpenContactProfile() {
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment Fragment_OpenContactProfile.
	 */
	public static Fragment_OpenContactProfile newInstance() {
		return Fragment_OpenContactProfile
				.newInstance(null);
	}

	public static Fragment_OpenContactProfile newInstance(Bundle args) {
		Fragment_OpenContactProfile fragment = new Fragment_OpenContactProfile();
		if (args == null) args = new Bundle();
		// These keys are always overwritten, so caller-supplied values for the ID, title, what,
		// KEEP_IN_TOUCH and pickLog never take effect.
		args.putInt("FRAGMENT_ID", 145);
		args.putInt("FRAGMENT_TITLE", R.string.contact_profile);

		args.putInt("what", 0);
		args.putBoolean("KEEP_IN_TOUCH", true);
		args.putBoolean("pickLog", true);
		fragment.setArguments(args);
		return fragment;
	}
}
