/*
 * Base fragment for the voice-guide screens: it provides empty result and click hooks, a back
 * handler that returns true, a class-name label from who(), and state saving that empties the
 * bundle before passing it up.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class FragmentEx extends Fragment  {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onBackPressed() {
        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.clear();
        }catch (Exception e){}
        super.onSaveInstanceState(outState);
    }

    public void onClick(View v) {

    }
    public String who(){
        return this.getClass().toString();
    }
}
