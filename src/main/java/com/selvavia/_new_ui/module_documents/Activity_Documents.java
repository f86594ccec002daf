/*
 * Hosts the documents module screen: it puts the base activity in content mode with the documents
 * menu, then attaches a Fragment_Documents built from this activity's launch extras.
 */
package main.java.com.selvavia._new_ui.module_documents;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Documents extends Activity_Main
{
    @Override
    protected void onCreate(Bundle pState) {
        super.onCreate(pState);
        setModeToContent();
        setContainerView(0, R.menu.__documents);
        setHandles(true, true);
        attachFragment(Fragment_Documents.newInstance(getIntent().getExtras()), true, R.string.label_module_documents, null);
    }

}
