package com.johnnysapp.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.database.DBHandler;

/** Shared set-up of the service, media, voice and sync tests. */
final class ServiceTestSupport {
    private ServiceTestSupport() {
    }

    /** The app keeps its database in statics; each test starts from a fresh one. */
    static void closeDatabases() {
        try {
            if (ActivityEx.Db != null) ActivityEx.Db.close();
        } catch (Exception ignored) {
        }
        ActivityEx.Db = null;
        try {
            if (DBHandler.dataInstance != null) DBHandler.dataInstance.close();
        } catch (Exception ignored) {
        }
        DBHandler.dataInstance = null;
    }

    /** Runs the main looper for a while, for work that is expected to change nothing. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds (work on background threads posts back to it). */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
