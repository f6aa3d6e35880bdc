/*
 * Lets the rationale UI continue or drop the startR request. proceed asks the system again with
 * the dispatcher's code, and cancel reports onDenied. Both do nothing once the activity has been
 * garbage-collected.
 */
package app.drarorio.bleadvertiseexample.ui

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class CtrlByVoiceActivityStartRPermissionRequest(target: CtrlByVoiceActivity) : PermissionRequest {
    private val weakTarget: WeakReference<CtrlByVoiceActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // 0 is the dispatcher's request code for startR
        ActivityCompat.requestPermissions(target, PERMISSION_STARTR, 0)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDenied()
    }
}
