/*
 * Stand-in for the iFlytek MSC speech SDK, a cloud speech service reached through a vendor jar that
 * no registry serves. Only the members the app calls are here.
 */
package com.iflytek.cloud.ui;

import android.content.Context;

import com.iflytek.cloud.InitListener;

/** The SDK's dictation dialog; the app creates it but never shows it. */
public class RecognizerDialog {
    public RecognizerDialog(Context context, InitListener listener) {
    }
}
