/*
 * Stands in for the private library com.anees4ever.googlemap's map picker (Google Maps, a
 * network host). Plain stand-in: no network, no Play Services. It shows nothing: given a
 * "latitude" and "longitude" it returns them with RESULT_OK, otherwise it returns RESULT_CANCELED.
 */
package com.anees4ever.googlemap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Activity_GoogleMap extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in != null && in.hasExtra("latitude") && in.hasExtra("longitude")) {
            Intent out = new Intent();
            out.putExtra("latitude", in.getDoubleExtra("latitude", 0));
            out.putExtra("longitude", in.getDoubleExtra("longitude", 0));
            setResult(RESULT_OK, out);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
