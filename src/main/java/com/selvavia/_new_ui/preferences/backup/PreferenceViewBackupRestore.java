/*
 * Places a "backup now" and a "restore now" button in one preference row, using the
 * ja_pref_button_backup_restore layout. The host fragment calls init to store the type and the two
 * click listeners. Each time the row's view is bound, the two buttons are found again, given those
 * listeners and given a left icon that depends on the type: local or cloud backup on the backup
 * button, and the restore icon on the other. With no view to work on, refresh does nothing.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.johnnysapp.R;

/**
 * Preference row holding a "backup now" and a "restore now" button.
 */
public class PreferenceViewBackupRestore extends Preference {
    private View mLastView;

    public static final String TYPE_LOCAL = "local";
    public static final String TYPE_CLOUD = "cloud";

    /**
     * Stays "local" until init sets it. Only "local" and "cloud" change the icons.
     */
    private String mType = TYPE_LOCAL;
    private View.OnClickListener mOnRestore;
    private View.OnClickListener mOnBackup;

    public PreferenceViewBackupRestore(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain btnBackupNow and btnRestoreNow, because refresh looks them up by
        // those ids.
        setLayoutResource(R.layout.ja_pref_button_backup_restore);
    }

    private Button btnBackupNow;
    private Button btnRestoreNow;

    public void init(String type, View.OnClickListener mOnBackup, View.OnClickListener mOnRestore) {
        mType = type;
        this.mOnBackup = mOnBackup;
        this.mOnRestore = mOnRestore;
        refresh(mLastView);
    }

    @Override
    protected void onBindView(View mBackupView) {
        super.onBindView(mBackupView);
        // Clearing the cached button makes refresh look both buttons up again in the newly bound
        // view, which may not be the view used before.
        btnBackupNow = null;
        refresh(mBackupView);
    }

    private void refresh(View mBackupView) {
        // A null view means nothing is bound, so the listeners and type stay stored until a view
        // exists.
        if (mBackupView == null)
            return;
        try {
            if (btnBackupNow == null) {
                btnBackupNow = mBackupView.findViewById(R.id.btnBackupNow);
                btnRestoreNow = mBackupView.findViewById(R.id.btnRestoreNow);
            }
            btnBackupNow.setOnClickListener(this.mOnBackup);
            btnRestoreNow.setOnClickListener(this.mOnRestore);
            // Each icon call sets only the left drawable, and the zeros leave the other sides
            // empty. Any other type keeps whatever icons the layout already has.
            switch (mType) {
                case TYPE_LOCAL:
                    btnBackupNow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pref_icon_backup, 0, 0, 0);
                    btnRestoreNow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pref_icon_restore, 0, 0, 0);
                    break;
                case TYPE_CLOUD:
                    btnBackupNow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pref_icon_google_drive, 0, 0, 0);
                    btnRestoreNow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pref_icon_restore, 0, 0, 0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // If an id is missing from the layout, findViewById returns null and the next call
            // throws. That error is only printed, and the buttons stay unwired.
            e.printStackTrace();
        }

    }


}
