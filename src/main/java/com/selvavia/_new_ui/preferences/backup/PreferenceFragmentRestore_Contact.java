package main.java.com.selvavia._new_ui.preferences.backup;

import android.os.Bundle;

/**
 * Restore screen for contacts. RESTORE_TYPE is read when an entry is clicked.
 */
public class PreferenceFragmentRestore_Contact extends PreferenceFragmentRestore {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        RESTORE_TYPE = "contact";
        super.onCreate(savedInstanceState);
    }

}
