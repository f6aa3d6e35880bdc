/*
 * Application entry point that creates the iFlytek SpeechUtility only when
 * SpUtil.isShowPrivacyDialog is false, then turns SDK logging off.
 */
package app.drarorio.bleadvertiseexample

import android.app.Application
import app.drarorio.bleadvertiseexample.util.SpUtil
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechUtility

class App : Application() {
    override fun onCreate() {
        if(!SpUtil.isShowPrivacyDialog(this)) {
            SpeechUtility.createUtility(this, "appid=YOUR_APP_ID")
        }
        Setting.setShowLog(false)
        super.onCreate()
    }
}
