/*
 * Runs startR only once RECORD_AUDIO and both external-storage permissions are held. If they are
 * missing, it either hands showRationaleForRecordAudio a request object to continue later, or asks
 * the system with request code 0. The activity must forward its permission results to
 * onRequestPermissionsResult, which then calls startR, onNeverAskAgain or onDenied.
 */
@file:JvmName("CtrlByVoiceActivityPermissionsDispatcher")

package app.drarorio.bleadvertiseexample.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_STARTR = 0

internal val PERMISSION_STARTR = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun CtrlByVoiceActivity.startRWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_STARTR)) {
        startR()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTR)) {
            showRationaleForRecordAudio(CtrlByVoiceActivityStartRPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_STARTR, REQUEST_STARTR)
        }
    }
}

fun CtrlByVoiceActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTR -> {
            // Every entry in grantResults must be granted; one denial fails the whole set.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startR()
            } else {
                // A denial with no rationale left to show is treated as "never ask again".
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTR)) {
                    onNeverAskAgain()
                } else {
                    onDenied()
                }
            }
        }
    }
}
