/*
 * Shows the privacy policy or the user agreement from a bundled HTML asset in a full-screen
 * WebView. The page depends on the flag passed to startMe and on the current locale's language.
 */
package app.drarorio.bleadvertiseexample.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import java.util.Locale

class PrivacyActivity : BaseActivity() {
    companion object {

        const val FLAG_PRIVACY = 1
        const val FLAG_AGREEMENT = 2
        private const val EXTRA_FLAG = "extra_flag"

        fun startMe(context: Context, flag: Int) {
            val intent = Intent(context, PrivacyActivity::class.java).apply {
                putExtra(EXTRA_FLAG, flag)
            }
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // A missing extra falls back to the privacy policy.
        val flag = intent.getIntExtra(EXTRA_FLAG, FLAG_PRIVACY)

        val locale = resources.configuration.locale
        // A "zh" language, in any case, selects the Chinese pages. Any flag other than
        // FLAG_PRIVACY selects the agreement. Example: zh with flag 2 loads
        // user_agreement_zh_rcn.html.
        val pageName = if (locale.language.equals("zh", true)) {
            if (flag == FLAG_PRIVACY) "privacy_policy_zh_rcn" else "user_agreement_zh_rcn"
        } else {
            if (flag == FLAG_PRIVACY) "privacy_policy_en" else "user_agreement_en"
        }
        webView.loadUrl("file:////android_asset/$pageName.html")
    }
}
