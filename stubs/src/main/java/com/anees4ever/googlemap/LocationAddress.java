/*
 * Stands in for the private library com.anees4ever.googlemap (no Maven artifact): reverse
 * geocoding over android.location.Geocoder, and the altitude lookup: a GET of the elevation
 * address it is given, or for a point of the app's elevation address (through the server setting),
 * read as {"results":[{"elevation":metres}]} (the form stubs/server gives);
 * no answer, or no result, is 0.0, which every caller reads as "unknown". No Play Services.
 */
package com.anees4ever.googlemap;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import main.java.com.selvavia._new_ui.location_tracker.LocationAltitudeService;

public class LocationAddress {

    private static final int ERROR_NOT_FOUND = 0;
    private static final int ERROR_NO_GEOCODER = 1;
    private static final int ERROR_IO = 2;
    private static final int ERROR_INVALID_LOCATION = 3;

    public interface OnAddressListener {
        void onAddressFound(List<Address> addresses);

        void onAddressNotFound(int errorCode, String message);
    }

    public interface OnAltitudeListener {
        void onAltitude(double altitude);
    }

    /**
     * Looks the position up with Geocoder on a worker thread. The listener is called on the main
     * thread: onAddressFound with a non-empty list, otherwise onAddressNotFound.
     */
    public static void getAddressFromLocation(final Context c, final double lat, final double lon, final OnAddressListener l) {
        final Context context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                int errorCode = ERROR_NOT_FOUND;
                String message = "No address found";
                try {
                    if (!Geocoder.isPresent()) {
                        errorCode = ERROR_NO_GEOCODER;
                        message = "Geocoder not available";
                    } else {
                        addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
                    }
                } catch (IllegalArgumentException e) {
                    errorCode = ERROR_INVALID_LOCATION;
                    message = String.valueOf(e.getMessage());
                } catch (Exception e) {
                    errorCode = ERROR_IO;
                    message = String.valueOf(e.getMessage());
                }
                final List<Address> found = addresses;
                final int code = errorCode;
                final String text = message;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null && !found.isEmpty())
                            l.onAddressFound(found);
                        else
                            l.onAddressNotFound(code, text);
                    }
                });
            }
        }, "LocationAddress").start();
    }

    /**
     * Fetches the elevation address on a worker thread; the listener gets the altitude, or 0.0
     * (unknown), on the main thread.
     */
    public static void findAltitude(final String elevationUrl, final OnAltitudeListener l) {
        new Thread(() -> {
            double altitude = 0.0;
            try (InputStream in = new URL(elevationUrl).openStream()) {
                altitude = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("results").getJSONObject(0).getDouble("elevation");
            } catch (Exception ignored) {
            }
            postAltitude(l, altitude);
        }, "LocationAddress").start();
    }

    /**
     * Looks the point up as the URL form does, at the app's elevation address for it
     * (LocationAltitudeService.getElevationURL, through the server setting).
     */
    public static void findAltitude(String apiKey, double lat, double lon, OnAltitudeListener l) {
        findAltitude(LocationAltitudeService.getElevationURL(lat, lon), l);
    }

    private static void postAltitude(final OnAltitudeListener l, final double altitude) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAltitude(altitude);
            }
        });
    }
}
