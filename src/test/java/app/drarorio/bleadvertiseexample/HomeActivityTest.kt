/*
 * Checks the home screen's first-run privacy flow and what it unlocks, under Robolectric. It
 * covers the consent dialog, the stored self ID, sound loading, speech setup after agreement, the
 * privacy pages in each language, the language switch and the three mode buttons. Progress is read
 * from ShadowLog entries, shown dialogs, toasts and started intents. Sound state is reset before
 * each test, and preferences written by one start are read by later starts in the same test.
 */
package app.drarorio.bleadvertiseexample

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import app.drarorio.bleadvertiseexample.ui.CtrlByGravityActivity2
import app.drarorio.bleadvertiseexample.ui.CtrlByHandleActivity
import app.drarorio.bleadvertiseexample.ui.CtrlByVoiceActivity
import app.drarorio.bleadvertiseexample.ui.HomeActivity
import app.drarorio.bleadvertiseexample.ui.PrivacyActivity
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.view.PrivacyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** Start, privacy consent, privacy pages, language switch, choosing a mode. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /** Each test starts as a new process would: no sound pool loaded yet. */
    @Before
    fun newProcess() = SoundUtil.release()

    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Speech setup is detected only by some log entry under the "SpeechUtility" tag, so ShadowLog
     * must be cleared before checking a later setup.
     */
    private fun speechUtilityCreated() = ShadowLog.getLogsForTag("SpeechUtility").isNotEmpty()

    @Test
    fun firstStartShowsConsentStoresIdOnceAndLoadsEverySound() {
        // A first start shows the privacy dialog and does not set up speech before consent.
        val home = start()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is PrivacyDialog && dialog.isShowing)
        assertFalse(speechUtilityCreated())
        val id = SpUtil.getSelfID(home)
        // The ID is three two-digit lowercase hex bytes joined by single spaces, such as "0a 1b
        // 2c"; the ID itself is the failure message.
        assertTrue(id, id.matches(Regex("[0-9a-f]{2} [0-9a-f]{2} [0-9a-f]{2}")))
        val loaded = ShadowLog.getLogsForTag("SoundUtil").map { it.msg }
        // Every field of R.raw must appear in a "loadSounds() - <name>" log line, so a sound
        // resource that is never loaded fails here.
        for (sound in R.raw::class.java.declaredFields) {
            assertTrue(sound.name, loaded.contains("loadSounds() - ${sound.name}"))
        }

        // A second start must keep the ID made by the first.
        start()
        assertEquals(id, SpUtil.getSelfID(home))
    }

    @Test
    fun agreeNeedsTheBoxThenCreatesSpeechAndIsNotAskedAgain() {
        val home = start()
        val dialog = ShadowDialog.getLatestDialog()
        // Agreeing without the read box is refused with a toast, and the dialog stays open.
        dialog.findViewById<View>(R.id.tvAgree).performClick()
        assertEquals(home.getString(R.string.please_read), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertFalse(speechUtilityCreated())

        dialog.findViewById<View>(R.id.boxHaveRead).performClick()
        dialog.findViewById<View>(R.id.tvAgree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(speechUtilityCreated())
        assertFalse(SpUtil.isShowPrivacyDialog(home))

        // Consent is stored, so a second start shows no new dialog and the count of shown dialogs
        // stays at 1.
        start()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Logs are cleared so the check after App.onCreate() sees only that call's entries: with
        // consent stored, the application sets up speech on its own.
        ShadowLog.clear()
        (home.application as App).onCreate()
        assertTrue(speechUtilityCreated())
    }

    @Test
    fun dialogLinksOpenThePagesAndCancelClosesHome() {
        val home = start()
        val dialog = ShadowDialog.getLatestDialog()
        // Both links start PrivacyActivity with the matching "extra_flag"; cancel then closes the
        // dialog and finishes home.
        dialog.findViewById<View>(R.id.tvPrivacy).performClick()
        val privacy = shadowOf(home).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, privacy.component!!.className)
        assertEquals(PrivacyActivity.FLAG_PRIVACY, privacy.getIntExtra("extra_flag", 0))
        dialog.findViewById<View>(R.id.tvAgreement).performClick()
        assertEquals(PrivacyActivity.FLAG_AGREEMENT, shadowOf(home).nextStartedActivity.getIntExtra("extra_flag", 0))

        dialog.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(home.isFinishing)
    }

    @Test
    fun privacyActivityLoadsTheBundledPageOfFlagAndLanguage() {
        // Keys are Pairs of language and flag. Because "to" is left-associative, "zh" to
        // FLAG_PRIVACY to "privacy_policy_zh_rcn" reads as ("zh" to FLAG_PRIVACY) to the page
        // name.
        val pages = mapOf(
            "zh" to PrivacyActivity.FLAG_PRIVACY to "privacy_policy_zh_rcn",
            "zh" to PrivacyActivity.FLAG_AGREEMENT to "user_agreement_zh_rcn",
            "en" to PrivacyActivity.FLAG_PRIVACY to "privacy_policy_en",
            "en" to PrivacyActivity.FLAG_AGREEMENT to "user_agreement_en"
        )
        for ((key, page) in pages) {
            // Each case uses a fresh home screen to store the language, then builds
            // PrivacyActivity from the intent startMe sent.
            val home = start()
            SpUtil.putLanguage(home, key.first)
            PrivacyActivity.startMe(home, key.second)
            val activity = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(home).nextStartedActivity)
                .setup().get()
            // The page's WebView is expected to be the first child of the content view.
            val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // The URL has four slashes after "file:", and the bundled asset must exist and contain
            // an <h1>.
            assertEquals("file:////android_asset/$page.html", shadowOf(webView).lastLoadedUrl)
            assertTrue(activity.assets.open("$page.html").reader().readText().contains("<h1>"))
        }
    }

    @Test
    fun languageBoxStoresTheLanguageSwapsBackgroundsAndLaterScreensFollow() {
        val home = start()
        val box = home.findViewById<CheckBox>(R.id.boxLanguage)
        assertFalse(box.isChecked)
        val handle = home.findViewById<View>(R.id.tv_ctrl_handle)

        // Checking the box stores English, changes the handle button's background colour and makes
        // a new handle screen show English text; unchecking restores Chinese and the other colour.
        box.performClick()
        assertEquals(Locale.ENGLISH, SpUtil.getLanguage(home))
        // current is the drawable the background shows for the view's present state, so the colour
        // follows the box.
        assertEquals(0xFF2E7D32.toInt(), (handle.background.current as ColorDrawable).color)
        val english = Robolectric.buildActivity(CtrlByHandleActivity::class.java).setup().get()
        assertEquals("Pair", english.findViewById<CheckBox>(R.id.boxWifi).text)

        box.performClick()
        assertEquals(Locale.CHINESE, SpUtil.getLanguage(home))
        assertEquals(0xFF1565C0.toInt(), (handle.background.current as ColorDrawable).color)
        val chinese = Robolectric.buildActivity(CtrlByHandleActivity::class.java).setup().get()
        assertEquals("对码", chinese.findViewById<CheckBox>(R.id.boxWifi).text)
    }

    @Test
    fun theThreeButtonsOpenTheirControlScreens() {
        val home = start()
        val screens = mapOf(
            R.id.tv_ctrl_handle to CtrlByHandleActivity::class.java,
            R.id.tv_ctrl_gravity to CtrlByGravityActivity2::class.java,
            R.id.tv_ctrl_voice to CtrlByVoiceActivity::class.java
        )
        // Each button must start its own screen; nextStartedActivity is read once per click, so
        // the buttons are checked one at a time.
        for ((button, screen) in screens) {
            home.findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
