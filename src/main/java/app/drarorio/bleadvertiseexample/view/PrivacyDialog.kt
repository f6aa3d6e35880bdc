/*
 * Shows a consent dialog that the user must answer by leaving or agreeing, with links that open
 * PrivacyActivity in mode 1 or 2. Cancel dismisses it and finishes the host, so the context must
 * be an Activity. Agree works only once the read box is ticked: it starts the speech utility,
 * stores a flag through SpUtil so the dialog is not offered again, and dismisses.
 */
package app.drarorio.bleadvertiseexample.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.ui.PrivacyActivity
import app.drarorio.bleadvertiseexample.util.SpUtil

import com.iflytek.cloud.SpeechUtility

/**
 * Privacy consent dialog; agreeing initialises the speech SDK and stops the dialog from showing again.
 */
class PrivacyDialog(private val context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy)
        // The back key and outside taps are ignored, so Cancel or Agree is the only way out.
        setCancelable(false)
        val point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(point)
        // Width is 60% of the display width, truncated, e.g. 1080 px gives 648 px.
        window?.attributes?.width = (point.x * 0.6).toInt()
        findViewById<TextView>(R.id.tvPrivacy).setOnClickListener {
            PrivacyActivity.startMe(context, 1)
        }
        findViewById<TextView>(R.id.tvAgreement).setOnClickListener {
            PrivacyActivity.startMe(context, 2)
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
            (context as Activity).finish()
        }
        findViewById<TextView>(R.id.tvAgree).setOnClickListener {
            val box = findViewById<CheckBox>(R.id.boxHaveRead)
            if (box.isChecked) {
                // The speech utility is created only after consent is given.
                SpeechUtility.createUtility(context, "appid=YOUR_XUNFEI_APP_ID")
                SpUtil.setShowPrivacyDialog(context, false)
                dismiss()
            } else
                Toast.makeText(context, R.string.please_read, Toast.LENGTH_SHORT).show()
        }
    }
}
