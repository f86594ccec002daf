package main.java.com.selvavia._new_ui.module_diary;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

/**
 * Shows one diary page through Fragment_Diary_View ("ID", "searchString", "EDIT"). An "ID" of 0
 * makes the fragment open the diary editor; it starts the editor from this activity with request
 * 12, and the shell hands the editor's result on to it.
 */
public class Activity_Diary_View extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setContainerView(0, R.menu.__diary_view);
        setHandles(true, true);

        attachFragment(Fragment_Diary_View.newInstance(getIntent().getExtras()), true, R.string.label_module_diary, null);
    }
}
