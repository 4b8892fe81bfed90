package com.midavel.android.plugin;

/**
 * Outcome of a request to the portal.
 */
public enum RequestState {
    Success,
    StatusFail,
    WrongCordovaVersion,
    NotJsonResponse,
    NotExecutedRequest
}
