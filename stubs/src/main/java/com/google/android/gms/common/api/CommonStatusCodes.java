/*
 * Stands in for com.google.android.gms.common.api.CommonStatusCodes (play-services-basement):
 * the one status code the code reads, with Google's value. Plain stand-in: no Play Services.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
