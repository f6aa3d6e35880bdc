/*
 * Window helpers for an Activity: timestamp formatting and a transparent status bar with light or
 * dark icons. lightStatusBar is the entry point. It first makes the bar transparent. It then sets
 * the icon style with the standard light-status-bar flag on Android M and later, or by Meizu-only
 * reflection on older Meizu devices.
 */
package app.drarorio.bleadvertiseexample.util

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object JUtil {

    private const val TAG = "JUtil"

    /**
     * Builds a new formatter on each call with the device's default locale, so month and day names
     * follow that locale.
     */
    fun formatTime(ms: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))

    private fun setTransparentStatusBar(activity: Activity?) {
        activity?.let {
            val window = it.window
            val flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                val decorView = window.decorView
                // Replaces the whole visibility value, which drops any light-status-bar flag set
                // earlier; lightStatusBar sets it again afterwards.
                decorView.systemUiVisibility = flag
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val localLayoutParams = window.attributes
                // statusBarColor needs Lollipop, so KitKat only gets the translucent flag.
                localLayoutParams.flags = localLayoutParams.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            }
        }
    }

    fun lightStatusBar(activity: Activity, isLightStatusBar: Boolean) {
        setTransparentStatusBar(activity)
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            var systemUiVisibility = decorView.systemUiVisibility
            systemUiVisibility = if (isLightStatusBar) {
                systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only the light flag and keeps the layout flags set by
                // setTransparentStatusBar.
                systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decorView.systemUiVisibility = systemUiVisibility
        } else {
            // Below M there is no standard flag for dark icons, so only Meizu devices get special
            // handling; other brands are only logged.
            Log.e(TAG, "lightStatusBar() - 手机型号：${Build.BRAND}-${Build.MODEL}")
            if (Build.BRAND.equals("Meizu", true)) {
                processFlyMe(isLightStatusBar, activity)
            }
        }
    }

    private fun processFlyMe(isLightStatusBar: Boolean, activity: Activity) {
        val window = activity.window
        val windowManagerLayoutParams = window.attributes
        try {
            val layoutParamsExCls = Class.forName("android.view.WindowManager\$LayoutParams")
            // Reads the vendor constant from the LayoutParams class by reflection. On devices
            // without that field this throws, and the catch below leaves the window unchanged.
            val darkFlag = layoutParamsExCls.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON").getInt(windowManagerLayoutParams)

            val meizuFlags = layoutParamsExCls.getDeclaredField("meizuFlags")
            meizuFlags.isAccessible = true
            var originalValue = meizuFlags.getInt(windowManagerLayoutParams)

            originalValue = if (isLightStatusBar) originalValue or darkFlag else originalValue and darkFlag.inv()
            meizuFlags.set(windowManagerLayoutParams, originalValue)
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}
