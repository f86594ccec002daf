/*
 * Dialog-sized screen that names and saves one audio file whose path arrives in the "filepath"
 * extra. It fills the title from the file name and offers language suggestions taken from the
 * existing lullabies. It also focuses the title shortly after opening. Saving moves the file into
 * DirHelper.DIR_LULLABIES under a time-prefixed name and writes a row through Table_Lullabies.
 * Whatever is still at the original path is deleted when the screen is destroyed, so cancelling
 * discards the temporary copy.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_Lullabies;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.Lullaby;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.LullabySource;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_LullabyEntry extends ActivityEx implements View.OnClickListener {
    EditText edTitle;
    AutoCompleteTextView edLanguage;
    EditText edKeywords;
    File mFile;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.__activity_lullaby_entry);

        int width = getResources().getDisplayMetrics().widthPixels;
        // The window is 95% of the screen width, so 1080 px gives 1026 px. Its height wraps the
        // content.
        getWindow().setLayout((int) (0.95 * width), ViewGroup.LayoutParams.WRAP_CONTENT);

        edTitle = findViewById(R.id.edTitle);
        edLanguage = findViewById(R.id.edLanguage);
        edKeywords = findViewById(R.id.edKeywords);

        // The caller must supply "filepath". mFile is the temporary copy that onDestroy removes.
        mFile = new File(getIntent().getStringExtra("filepath"));
        edTitle.setText(mFile.getName());
        edLanguage.setText("");

        // get languages from pre-loaded ones
        LullabySource lullabySource = new LullabySource();
        lullabySource.getLullabies(context, true);
        ArrayList<Lullaby> alLullabies = lullabySource.lullabyList;
        // Sorting by LANGUAGE first makes the suggestion list come out in alphabetical order.
        Collections.sort(alLullabies, (lullaby1, lullaby2) ->  lullaby1.LANGUAGE.compareTo(lullaby2.LANGUAGE));
        StringBuilder sbLanguages = new StringBuilder();
        List<String> seenLanguages = new ArrayList<>();
        int count = alLullabies.size();
        for(int i = 0; i < count; i++) {
            Lullaby lullaby = alLullabies.get(i);
            if (TextUtils.isEmpty(lullaby.LANGUAGE))
                continue;
            // seenLanguages keeps each non-empty language only once. The names are then joined with commas
            // and split back apart, so "Hindi", "Tamil", "Hindi" gives two suggestions. A language
            // containing a comma becomes two entries.
            if (seenLanguages.indexOf(lullaby.LANGUAGE) < 0) {
                seenLanguages.add(lullaby.LANGUAGE);
                if (sbLanguages.length() > 0)
                    sbLanguages.append(",");
                sbLanguages.append(lullaby.LANGUAGE);
            }
        }
        // The adapter gets the split array, so each distinct language appears once in the
        // drop-down.
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, sbLanguages.toString().split(","));
        edLanguage.setAdapter(adapter);

        runAfter();
    }

    @Override
    protected void onDestroy() {
        try {
            // This runs on every exit, saved or cancelled. It removes anything left at the
            // temporary path, and errors are only printed.
            if(mFile != null && mFile.exists())
                mFile.delete();
        } catch(Exception e) {
            e.printStackTrace();
        }
        hideFocus(edTitle);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.imgBtnClose:
            // The first action button acts like back and closes without saving. The second one
            // saves.
            case R.id.btnAction1:
                onBackPressed();
                break;
            case R.id.btnAction2:
                setActions();
                break;
        }
    }

    public void setActions() {
        try {
            // Only an empty title blocks saving. Language and keywords may be blank.
            if (edTitle.getText().toString().equals("")) {
                edTitle.setError(Lang.getString(context, R.string.msg_field_required));
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_field_required));
                return;
            }

            // move to actual folder
            File lullabyFile = new File(DirHelper.DIR_LULLABIES, System.currentTimeMillis() + "_" + mFile.getName());
            FileUtils.moveFile(mFile, lullabyFile, true);

            // The size is read from the moved file at its new location and cast to int. Only the
            // stored file name, not the full path, goes to the table.
            Table_Lullabies.set(Db, 0, edTitle.getText().toString(), edLanguage.getText().toString(), lullabyFile.getName(), edKeywords.getText().toString(), (int)lullabyFile.length());

            hideFocus(edTitle);
            finish();
        } catch(Exception e) {
            // If the move or the insert fails, the error is only logged and the screen stays open,
            // so the user can retry.
            Log.e("setActions", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        hideFocus(edLanguage);
        finish();
    }

    /**
     * Gives the window time to appear before requesting focus on the title.
     */
    private void runAfter() {
        try {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs once after 100 ms. Cancelling inside run ends the timer's
                    // thread. The focus change is posted to the UI thread because TimerTask runs
                    // on a background thread.
                    timer.cancel();
                    try {
                        runOnUiThread(() -> {
                            // after 100 ms, set focus to field
                            showFocus(edTitle);
                        });
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        } catch(Exception ignored) {

        }
    }
}
