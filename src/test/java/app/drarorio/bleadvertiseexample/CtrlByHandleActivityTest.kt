/*
 * Exercises the manual control screen under Robolectric. It covers Bluetooth enabling, pairing and
 * its three-second timer, the direction arrows, the steering wheel, the gear radios, the held
 * buttons, and the rock and park modes. Each test starts a fresh screen, most through
 * startPaired(), and drives views with press, release, touch and clicks. The advertised command is
 * compared with one built by ctrl(), and passTime moves the clock so timeouts are checked to the
 * millisecond.
 */
package app.drarorio.bleadvertiseexample

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import app.drarorio.bleadvertiseexample.TestSupport.bluetoothOn
import app.drarorio.bleadvertiseexample.TestSupport.ctrl
import app.drarorio.bleadvertiseexample.TestSupport.isAdvertising
import app.drarorio.bleadvertiseexample.TestSupport.pair
import app.drarorio.bleadvertiseexample.TestSupport.passTime
import app.drarorio.bleadvertiseexample.TestSupport.press
import app.drarorio.bleadvertiseexample.TestSupport.release
import app.drarorio.bleadvertiseexample.TestSupport.sentCommand
import app.drarorio.bleadvertiseexample.TestSupport.touch
import app.drarorio.bleadvertiseexample.ui.CtrlByGravityActivity2
import app.drarorio.bleadvertiseexample.ui.CtrlByHandleActivity
import app.drarorio.bleadvertiseexample.ui.HomeActivity
import app.drarorio.bleadvertiseexample.util.Data
import app.drarorio.bleadvertiseexample.util.SpUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Bluetooth on, pairing, and the manual control screen. */
@RunWith(RobolectricTestRunner::class)
class CtrlByHandleActivityTest {

    /**
     * Builds the activity through its full setup lifecycle and returns the instance.
     */
    private fun start(): CtrlByHandleActivity = Robolectric.buildActivity(CtrlByHandleActivity::class.java).setup().get()

    private fun Activity.view(id: Int): View = findViewById(id)

    /**
     * Bluetooth must be on before the screen starts, or the screen asks to enable it instead;
     * pairing then runs on the started screen.
     */
    private fun startPaired(): CtrlByHandleActivity {
        bluetoothOn()
        return start().also { pair(it) }
    }

    @Test
    fun bluetoothOffAsksToEnableRefusalClosesAndClosingStopsAdvertising() {
        // With Bluetooth still off, the home screen starts no enable request, while the control
        // screen does.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertNull(shadowOf(home).nextStartedActivityForResult)

        val screen = start()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // Refusing the enable request finishes the screen.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)

        bluetoothOn()
        val gravity = Robolectric.buildActivity(CtrlByGravityActivity2::class.java).setup()
        // Two clicks on the pair box start advertising on the gravity screen, and taking it
        // through pause, stop and destroy must end advertising.
        gravity.get().view(R.id.boxWifi).performClick()
        gravity.get().view(R.id.boxWifi).performClick()
        assertTrue(isAdvertising())
        gravity.pause().stop().destroy()
        assertFalse(isAdvertising())
    }

    @Test
    fun pairAdvertisesThreeSecondsThenChecksTheBoxWhichLetsCommandsOut() {
        bluetoothOn()
        val screen = start()
        val box = screen.findViewById<CheckBox>(R.id.boxWifi)
        assertFalse(box.isChecked)
        // Before pairing, holding up advertises nothing.
        press(screen.view(R.id.iv_up))
        assertFalse(isAdvertising())
        release(screen.view(R.id.iv_up))

        box.performClick()
        box.performClick()
        // The two reads are expected to yield, in turn, the pair frame and then a fixed seven-byte
        // frame.
        assertArrayEquals(Data.pair(screen), sentCommand())
        assertArrayEquals(TestSupport.bytes(0x22, 0, 0xFF, 0xFF, 0, 0, 0xFF), sentCommand())
        // At 2999 ms into the three-second window, advertising goes on and the box is still
        // unchecked; the next millisecond ends it and checks the box.
        passTime(2999)
        assertTrue(isAdvertising())
        assertFalse(box.isChecked)
        passTime(1)
        assertFalse(isAdvertising())
        assertTrue(box.isChecked)

        // Once the box is checked, commands go out: up gives 0x01.
        press(screen.view(R.id.iv_up))
        assertArrayEquals(ctrl(screen, 0x01), sentCommand())
    }

    @Test
    fun upAdvertisesForwardAndTheIdleStateIsSentForThreeSeconds() {
        val screen = startPaired()
        press(screen.view(R.id.iv_up))
        assertArrayEquals(ctrl(screen, 0x01), sentCommand())
        // Holding a direction has no timeout here: after 5000 ms it still advertises.
        passTime(5000)
        assertTrue(isAdvertising())

        release(screen.view(R.id.iv_up))
        // Release sends 0x00, which stays on air for 3000 ms: still on at 2999 ms and off at 3000
        // ms.
        assertArrayEquals(ctrl(screen, 0x00), sentCommand())
        passTime(2999)
        assertTrue(isAdvertising())
        passTime(1)
        assertFalse(isAdvertising())
    }

    @Test
    fun directionsStayExclusiveAndGearsSetTheLevel() {
        val screen = startPaired()
        // Down, then up while down is still held: the later press wins, and pressing down again
        // brings back 0x02. The two directions do not combine.
        press(screen.view(R.id.iv_down))
        press(screen.view(R.id.iv_up))
        assertArrayEquals(ctrl(screen, 0x01), sentCommand())
        press(screen.view(R.id.iv_down))
        assertArrayEquals(ctrl(screen, 0x02), sentCommand())

        val wheel = screen.view(R.id.wheelView)
        // A drag from x 80 to 100 adds 0x04 to the held 0x02, giving 0x06. Dragging back to x 60
        // gives 0x0A (0x08 | 0x02). Lifting drops the steering bits, leaving 0x02.
        touch(wheel, MotionEvent.ACTION_DOWN, 80f, 10f)
        touch(wheel, MotionEvent.ACTION_MOVE, 100f, 12f)
        assertArrayEquals(ctrl(screen, 0x06), sentCommand())
        touch(wheel, MotionEvent.ACTION_MOVE, 60f, 12f)
        assertArrayEquals(ctrl(screen, 0x0A), sentCommand())
        touch(wheel, MotionEvent.ACTION_UP, 60f, 12f)
        assertArrayEquals(ctrl(screen, 0x02), sentCommand())

        // radio_2 adds 0x40 (giving 0x42) and stores level 4, and a newly started screen comes up
        // with radio_2 checked, so the gear persists across screens.
        screen.view(R.id.radio_2).performClick()
        assertArrayEquals(ctrl(screen, 0x42), sentCommand())
        assertEquals(4, SpUtil.getLevel(screen))
        assertEquals(R.id.radio_2, start().findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
    }

    @Test
    fun wheelFollowsADragAcrossItsZeroAngleAndCancelledTouchesLetGo() {
        val screen = startPaired()
        val wheel = screen.view(R.id.wheelView)
        // Dragging straight down from (150,70) to (150,90) gives 0x04; per the test name, this
        // drag crosses the wheel's zero angle.
        touch(wheel, MotionEvent.ACTION_DOWN, 150f, 70f)
        touch(wheel, MotionEvent.ACTION_MOVE, 150f, 90f)
        assertArrayEquals(ctrl(screen, 0x04), sentCommand())
        // A cancelled touch acts like a release for the wheel and for the up arrow alike: both
        // return to 0x00.
        touch(wheel, MotionEvent.ACTION_CANCEL, 150f, 90f)
        assertArrayEquals(ctrl(screen, 0x00), sentCommand())

        press(screen.view(R.id.iv_up))
        touch(screen.view(R.id.iv_up), MotionEvent.ACTION_CANCEL)
        assertArrayEquals(ctrl(screen, 0x00), sentCommand())
    }

    @Test
    fun hornNextSongAndLightsSendTheirCodeOnlyWhileHeld() {
        val screen = startPaired()
        // While held, each button's code is expected as the second extra byte, with 0x08 as the
        // third; release returns to plain 0x00.
        for ((button, code) in listOf(R.id.iv_horn to 0x16, R.id.iv_next_song to 0x43, R.id.boxLighting to 0x5E)) {
            press(screen.view(button))
            assertArrayEquals(ctrl(screen, 0x00, code, 0x08), sentCommand())
            release(screen.view(button))
            assertArrayEquals(ctrl(screen, 0x00), sentCommand())
        }
    }

    @Test
    fun rockAndParkRefuseOtherActions() {
        val screen = startPaired()
        // Rock mode sends 0x40 as the third byte; an arrow press then only shows the rock tip, and
        // the command stays as it was.
        screen.view(R.id.boxRock).performClick()
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x40), sentCommand())
        press(screen.view(R.id.iv_up))
        assertEquals(screen.getString(R.string.ctrl_rock_tips), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x40), sentCommand())

        // Park sends 0x80 and unchecks rock. While parked, a gear click is refused with the park
        // tip and the radio stays on radio_0.
        screen.view(R.id.boxStop).performClick()
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x80), sentCommand())
        assertFalse(screen.findViewById<CheckBox>(R.id.boxRock).isChecked)
        screen.view(R.id.radio_1).performClick()
        assertEquals(screen.getString(R.string.ctrl_park_tips), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.radio_0, screen.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        // Toasts are cleared so the next toast check can pass only on a toast raised by the rock
        // click itself.
        ShadowToast.reset()
        screen.view(R.id.boxRock).performClick()
        assertEquals(screen.getString(R.string.ctrl_park_tips), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.findViewById<CheckBox>(R.id.boxRock).isChecked)
        assertArrayEquals(ctrl(screen, 0x00, 0, 0x80), sentCommand())

        // A second park click leaves park: 0x00 is sent and the arrows work again.
        screen.view(R.id.boxStop).performClick()
        assertArrayEquals(ctrl(screen, 0x00), sentCommand())
        press(screen.view(R.id.iv_up))
        assertArrayEquals(ctrl(screen, 0x01), sentCommand())
    }
}
