/*
 * Stand-in for the iFlytek MSC speech SDK, a cloud speech service reached through a vendor jar that
 * no registry serves. Only the members the app calls are here.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** Creates the process's speech utility with the given "appid=..." parameters. */
    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        Log.i("SpeechUtility", "createUtility() - " + params);
        return utility;
    }
}
