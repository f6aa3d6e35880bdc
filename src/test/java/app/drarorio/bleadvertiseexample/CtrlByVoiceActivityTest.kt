/*
 * Tests the voice control screen under Robolectric. Each case holds the voice button, writes words
 * to the speech recognizer, then checks the resulting command, icons, gear and toasts. Most tests
 * start with Bluetooth on, the three permissions granted and pairing done. The last test starts
 * without permissions to walk through the request, rationale and settings dialogs. say() returns
 * the recognizer's writeAudio result, so a test can see when listening is refused.
 */
package app.drarorio.bleadvertiseexample

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import app.drarorio.bleadvertiseexample.TestSupport.bluetoothOn
import app.drarorio.bleadvertiseexample.TestSupport.ctrl
import app.drarorio.bleadvertiseexample.TestSupport.idle
import app.drarorio.bleadvertiseexample.TestSupport.isAdvertising
import app.drarorio.bleadvertiseexample.TestSupport.pair
import app.drarorio.bleadvertiseexample.TestSupport.press
import app.drarorio.bleadvertiseexample.TestSupport.release
import app.drarorio.bleadvertiseexample.TestSupport.sentCommand
import app.drarorio.bleadvertiseexample.ui.CtrlByVoiceActivity
import app.drarorio.bleadvertiseexample.util.SpUtil
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.SpeechRecognizer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The voice control screen. */
@RunWith(RobolectricTestRunner::class)
class CtrlByVoiceActivityTest {
    /**
     * The order matters, because this array is compared element by element with the permissions
     * the screen requests.
     */
    private val permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private fun start(): CtrlByVoiceActivity = Robolectric.buildActivity(CtrlByVoiceActivity::class.java).setup().get()

    /**
     * Permissions are granted before the screen starts, so pressing the voice button goes straight
     * to listening.
     */
    private fun startPairedWithPermissions(): CtrlByVoiceActivity {
        bluetoothOn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        return start().also { pair(it) }
    }

    /** Holds the voice button, speaks the words into the recognizer, and lets go. */
    private fun say(screen: CtrlByVoiceActivity, words: String): Int {
        press(screen.findViewById(R.id.iv_voice))
        val bytes = words.toByteArray()
        // The text's bytes are written as the audio, through a recognizer created for this screen,
        // while the button is held; the result code is returned to the caller.
        val written = SpeechRecognizer.createRecognizer(screen, null).writeAudio(bytes, 0, bytes.size)
        release(screen.findViewById(R.id.iv_voice))
        return written
    }

    /**
     * Returns the resource id the view's background drawable was loaded from, which shows which
     * icon is displayed.
     */
    private fun backgroundOf(screen: CtrlByVoiceActivity, id: Int) =
        shadowOf(screen.findViewById<View>(id).background).createdFromResId

    @Test
    fun spokenCommandSetsItsIconAndIsAdvertised() {
        val screen = startPairedWithPermissions()
        // "前进" is expected to give 0x01, switch ivForward to its pressed icon and leave ivReverse
        // on its plain one.
        assertEquals(ErrorCode.SUCCESS, say(screen, "前进"))
        assertArrayEquals(ctrl(screen, 0x01), sentCommand())
        assertEquals(R.drawable.v_icon_go_pre, backgroundOf(screen, R.id.ivForward))
        assertEquals(R.drawable.v_icon_back, backgroundOf(screen, R.id.ivReverse))
    }

    @Test
    fun gearWordsAndEnglishCommands() {
        val screen = startPairedWithPermissions()
        // The words carry gear prefixes written with 档, 等 or 挡, with a Chinese or digit number,
        // followed by Chinese or English commands. "二档" adds 0x20 and "3等" adds 0x40, while "一挡"
        // adds nothing, so "一挡 reverse" gives 0x02. The cases run in order on one screen.
        val heard = listOf(
            "二档前进" to ctrl(screen, 0x21), "Turn Right" to ctrl(screen, 0x24), "3等 turn left" to ctrl(screen, 0x48),
            "一挡 reverse" to ctrl(screen, 0x02), "swing" to ctrl(screen, 0x00, 0, 0x40), "drive" to ctrl(screen, 0x01)
        )
        for ((words, command) in heard) {
            say(screen, words)
            // The spoken text is the failure message.
            assertArrayEquals(words, command, sentCommand())
        }
        // After the last cases, the stored level is 0 and radio_0 is checked.
        assertEquals(0, SpUtil.getLevel(screen))
        assertEquals(R.id.radio_0, screen.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
    }

    @Test
    fun parkBlocksListeningAndTheStopButtonTogglesIt() {
        val screen = startPairedWithPermissions()
        // "停止" parks the car: 0x80 is sent as the third byte and the red stop icon shows. Speaking
        // again is refused with a code other than SUCCESS, and the command is unchanged.
        say(screen, "停止")
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x80), sentCommand())
        assertEquals(R.drawable.v_icon_stop_red, backgroundOf(screen, R.id.ivStop))
        assertNotEquals(ErrorCode.SUCCESS, say(screen, "前进"))
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x80), sentCommand())

        // The stop button toggles park off (0x00, plain icon) and back on (0x80).
        screen.findViewById<View>(R.id.ivStop).performClick()
        assertArrayEquals(ctrl(screen, 0x00), sentCommand())
        assertEquals(R.drawable.v_icon_stop, backgroundOf(screen, R.id.ivStop))
        screen.findViewById<View>(R.id.ivStop).performClick()
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x80), sentCommand())
    }

    @Test
    fun unrecognizedOrNoSpeechStopsOrTells() {
        val screen = startPairedWithPermissions()
        // A known word keeps advertising, an unknown one stops it, and empty input only raises a
        // toast beginning with "no speech".
        say(screen, "后退")
        assertTrue(isAdvertising())
        say(screen, "你好")
        assertFalse(isAdvertising())
        say(screen, "")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("no speech"))
    }

    @Test
    fun permissionsAreAskedWithRationaleAndRefusalOffersSettings() {
        // No permissions are granted here, so pressing the voice button requests all three at
        // once.
        val screen = start()
        press(screen.findViewById(R.id.iv_voice))
        assertArrayEquals(permissions, shadowOf(screen).lastRequestedPermission.requestedPermissions)
        // Drops the activities started so far, so the next one read is the one the settings dialog
        // starts.
        shadowOf(screen).clearNextStartedActivities()
        val denied = IntArray(3) { PackageManager.PERMISSION_DENIED }
        // With all three denied and no rationale, a dialog offers the settings. Its positive
        // button opens this app's details page, addressed as "package:" plus the package name.
        screen.onRequestPermissionsResult(0, permissions, denied)
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + screen.packageName, intent.dataString)

        // With the rationale flag set, the next press shows the rationale dialog first. Its
        // negative button leads to another dialog, checked to be a different instance.
        permissions.forEach { shadowOf(screen.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        press(screen.findViewById(R.id.iv_voice))
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(rationale.isShowing)
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertTrue(ShadowDialog.getLatestDialog() !== rationale)

        // Once permissions are granted, the screen prompts the user to speak.
        screen.onRequestPermissionsResult(0, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals(screen.getString(R.string.please_speech), ShadowToast.getTextOfLatestToast())
    }
}
