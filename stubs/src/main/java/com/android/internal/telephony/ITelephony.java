/*
 * Compile-only stand-in for the platform's hidden com.android.internal.telephony.ITelephony
 * (the two methods the call receiver reaches by reflection). At run time the platform's own
 * ITelephony is loaded instead of this one; API 29+ and android-all 35 no longer have these two
 * methods, so calling them there throws NoSuchMethodError.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void silenceRinger();
}
