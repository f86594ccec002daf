/*
 * Accepts shared text as well as files. It asks the user to pick an entry in
 * Activity_Scribble_Selection, then opens Activity_Scribble_Entry with that entry's ID, start
 * position 0 and the full text of the resolved file.
 */
package main.java.com.selvavia._new_ui.intent_filters;

import android.content.Intent;
import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Selection;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_Filter_Scribbles extends Activity_Filter {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With fileOnly off, plain shared text gets through. The base class saves it to a cache
        // file, and that file's path becomes filePath.
        fileOnly = false;
        runAfter = new Runnable() {
            @Override
            public void run() {
                if (!bContinue) {
                    return;
                }

                Intent intent = new Intent(context, Activity_Scribble_Selection.class);
                startActivityForResult(intent, 1);
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        int iVal = 0;

        // The result is used whatever the request code is. A cancelled selection goes straight to
        // finish().
        if (resultCode == RESULT_OK) {
            // OK
            try {
                Intent intentScribble = new Intent(context, Activity_Scribble_Entry.class);
                intentScribble.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentScribble.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iVal = 0;
                if (intent != null) {
                    // Without returned data the ID stays 0.
                    iVal = intent.getIntExtra("ID", 0);
                }
                intentScribble.putExtra("ID", iVal);
                intentScribble.putExtra("startPos", 0);
                // readFile loads the whole file, trimmed, or an empty string if the file cannot be
                // read.
                intentScribble.putExtra(Intent.EXTRA_TEXT, readFile(filePath));

                startActivity(intentScribble);
            } catch (Exception exx) {
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_unable_to_start));
            }
        }

        // The filter finishes in every case, including a cancel and a failed launch.
        finish();
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
