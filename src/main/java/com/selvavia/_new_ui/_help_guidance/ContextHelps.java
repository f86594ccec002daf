/*
 * Maps activity class names to context help HTML file names, so a screen can find its help page
 * from its own class name. getBy scans the constants in order and returns the first match, or null
 * when none matches. KEEP_IN_TOUCH and KEEP_IN_TOUCH_SETTINGS share one help file.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.text.TextUtils;

import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_ContactProfileEdit;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_KeepInTouch;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcard;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribbles;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDos;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;

public enum ContextHelps {
    /**
     * getName gives the fully qualified class name, so lookups must pass the same full name.
     */
    KEEP_IN_TOUCH(Activity_KeepInTouch.class.getName(), "_context_be_in_touch.html"),
    KEEP_IN_TOUCH_SETTINGS(Activity_ContactProfileEdit.class.getName(), "_context_be_in_touch.html"),
    MEMOCARD(Activity_MEMOcard.class.getName(), "_context_memocard.html"),
    SCRIBBLES(Activity_Scribbles.class.getName(), "_context_scribbles.html"),
    TODO(Activity_ToDos.class.getName(), "_context_todo.html"),
    VOICE_COMMAND(Activity_VoiceGuide.class.getName(), "_context_voice_commands.html");

    final String mClassName;
    final String mHelpFile;

    ContextHelps(String className, String helpFile) {
        mClassName = className;
        mHelpFile = helpFile;
    }

    public String className() {
        return mClassName;
    }
    public String helpFile() {
        return mHelpFile;
    }

    public static ContextHelps getBy(String className) {
        try {
            for (ContextHelps h : values()) {
                // TextUtils.equals accepts nulls; every stored name is non-null, so a null
                // argument matches nothing and getBy returns null.
                if (TextUtils.equals(h.mClassName, className))
                    return h;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
