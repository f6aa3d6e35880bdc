/*
 * Shows one toast at a time: the previous toast is cancelled before a new one is made, so quick
 * repeated calls replace each other instead of queuing.
 */
package app.drarorio.bleadvertiseexample.util

import android.content.Context
import android.widget.Toast

object ToastUtil {
    private var mToast: Toast? = null
    fun showToast(mContext: Context?, text: String?, duration: Int) {
        if (null != mToast) {
            mToast!!.cancel()
            mToast = null
        }
        mToast = Toast.makeText(mContext, text, duration)
        mToast!!.show()
    }

    fun showToast(mContext: Context, resId: Int, duration: Int): Unit {
        showToast(mContext, mContext.resources.getString(resId), duration)
    }
}
