/*
 * Wraps the app's default SharedPreferences for the phone ID, privacy-dialog flag, language, sound
 * switch and current level. Each call fetches the preferences again, and writes use apply, which
 * saves asynchronously.
 */
package app.drarorio.bleadvertiseexample.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.util.Locale

/**
 * SharedPreferences 管理
 * */
object SpUtil {

    /**
     * 设置自己的ID值
     * */
    fun setSelfID(context: Context, id: String) {
        // The ID is written only while the stored value is still the default "FFFFFF", so once it
        // is set this method cannot change it.
        if (getSelfID(context) == "FFFFFF") {
            create(context).edit()
                .putString("self_id", id).apply()
        }
    }

    fun getSelfID(context: Context): String {
        return create(context).getString("self_id", "FFFFFF")!!
    }

    /**
     * 是否显示隐私政策弹窗
     * */
    fun isShowPrivacyDialog(context: Context): Boolean {
        return create(context).getBoolean("show_privacy_dialog", true)
    }

    fun setShowPrivacyDialog(context: Context, show: Boolean) {
        create(context).edit()
            .putBoolean("show_privacy_dialog", show).apply()
    }

    /**
     * 当前语言设定
     * 目前只有 en、zh 这2种
     */
    fun getLanguage(context: Context): Locale {
        // A missing value reads as "zh"; any stored string other than "zh" gives English.
        return if (create(context).getString("my_language", "zh") == "zh") Locale.CHINESE else Locale.ENGLISH
    }

    fun putLanguage(context: Context, s: String) {
        create(context).edit()
            .putString("my_language", s).apply()
    }

    /**
     * 是否启用音效
     */
    fun setSoundEnabled(context: Context, enable: Boolean) {
        create(context).edit()
            .putBoolean("sound_enabled", enable).apply()
    }

    fun isSoundEnabled(context: Context): Boolean {
        return create(context).getBoolean("sound_enabled", true)
    }


    fun setLevel(context: Context, level: Int) {
        create(context).edit()
            .putInt("current_level", level).apply()
    }

    fun getLevel(context: Context): Int {
        // Returns 0 until setLevel has been called.
        return create(context).getInt("current_level", 0)
    }

    private fun create(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
