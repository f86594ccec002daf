/*
 * Accepts shared or opened files (text-only shares stay refused by the default fileOnly), then
 * opens Activity_Media_Entry with ID 0 and the resolved path in EXTRA_TEXT and finishes.
 */
package main.java.com.selvavia._new_ui.intent_filters;

import android.content.Intent;
import android.os.Bundle;

import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;

public class Activity_Filter_MediaTracking extends Activity_Filter {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        runAfter = new Runnable() {
            @Override
            public void run() {
                if (!bContinue) {
                    return;
                }

                Intent intent = new Intent(context, Activity_Media_Entry.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ID", 0);
                intent.putExtra(Intent.EXTRA_TEXT, filePath);
                startActivity(intent);
                finish();
            }
        };
        // runAfter must already be set here, since the base onCreate reads it.
        super.onCreate(savedInstanceState);
    }
}
