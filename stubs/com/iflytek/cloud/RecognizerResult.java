/*
 * Stand-in for the iFlytek MSC speech SDK, a cloud speech service reached through a vendor jar that
 * no registry serves. Only the members the app calls are here.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
