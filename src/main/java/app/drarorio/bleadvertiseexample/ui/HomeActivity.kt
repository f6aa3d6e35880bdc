/*
 * Home screen that launches one of three control activities: by hand, by gravity or by voice. It
 * also offers an English/Chinese toggle and may show a privacy dialog. SoundUtil is initialised in
 * onCreate and released in onDestroy, so its use is tied to this activity's lifetime.
 */
package app.drarorio.bleadvertiseexample.ui

import android.content.Intent
import android.os.Bundle
import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.util.MyContextWrapper
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.Util
import app.drarorio.bleadvertiseexample.view.PrivacyDialog
import kotlinx.android.synthetic.main.activity_home.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 类说明: 首页，选择控制方式
 */
class HomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        isRequestEnableBt = false
        Util.writeID(this)
        //手动控制
        tv_ctrl_handle.setOnClickListener {
            startActivity(Intent(this, CtrlByHandleActivity::class.java))
        }
        //重力控制
        tv_ctrl_gravity.setOnClickListener {
            startActivity(Intent(this, CtrlByGravityActivity2::class.java))
        }
        //声控
        tv_ctrl_voice.setOnClickListener {
            startActivity(Intent(this, CtrlByVoiceActivity::class.java))
        }
        // 初始化声音播放组件
        SoundUtil.init(this)

        // The box starts checked only when the stored language equals Locale.ENGLISH.
        boxLanguage.isChecked = SpUtil.getLanguage(this) == Locale.ENGLISH
        // The choice is saved as "en" or "zh". The three button backgrounds are then reloaded
        // through a context wrapped with the matching locale, so they switch immediately without
        // recreating the activity.
        boxLanguage.setOnCheckedChangeListener { buttonView, isChecked ->
            val select = if (isChecked) "en" else "zh"
            SpUtil.putLanguage(this, select)
            val locale = if (isChecked) Locale.ENGLISH else Locale.CHINESE
            val wrapContext = MyContextWrapper.wrap(this, locale)
            tv_ctrl_handle.background = wrapContext.getDrawable(R.drawable.btn_handset_sel)
            tv_ctrl_gravity.background = wrapContext.getDrawable(R.drawable.btn_gravity_sel)
            tv_ctrl_voice.background = wrapContext.getDrawable(R.drawable.btn_voice_sel)
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date1 = sdf.parse("2020-09-16")
        val date2 = Date()
        // 比较结果未被使用
        date2.after(date1)

        //隐私政策弹窗
        if (SpUtil.isShowPrivacyDialog(this)) {
            PrivacyDialog(this).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SoundUtil.release()
    }

}
