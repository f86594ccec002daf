/*
 * Stands in for com.firebase.jobdispatcher.Driver (firebase-jobdispatcher, not served). Plain
 * stand-in: no network, no Play Services.
 */
package com.firebase.jobdispatcher;

public interface Driver {
}
