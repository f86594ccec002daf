/*
 * Stands in for com.google.api.services.drive.DriveScopes (google-api-services-drive v3): the
 * scope the code asks for. Plain stand-in: no network, no Play Services.
 */
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
}
