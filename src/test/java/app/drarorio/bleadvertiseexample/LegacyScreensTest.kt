/*
 * Covers three older screens under Robolectric: the tilt-ball screen, the demo screen with arrows
 * and vibration, and the raw advertiser, where address and payload are typed as hex. Each test
 * sets the Bluetooth shadow's state before building its screen with start(). It then checks the
 * advertised frame or payload through the TestSupport readers. The tilt-ball test polls with
 * waitFor for sensor listener changes instead of asserting at once.
 */
package app.drarorio.bleadvertiseexample

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.drarorio.bleadvertiseexample.TestSupport.bluetoothOn
import app.drarorio.bleadvertiseexample.TestSupport.bytes
import app.drarorio.bleadvertiseexample.TestSupport.ctrl
import app.drarorio.bleadvertiseexample.TestSupport.isAdvertising
import app.drarorio.bleadvertiseexample.TestSupport.press
import app.drarorio.bleadvertiseexample.TestSupport.release
import app.drarorio.bleadvertiseexample.TestSupport.sentCommand
import app.drarorio.bleadvertiseexample.TestSupport.sentFrame
import app.drarorio.bleadvertiseexample.TestSupport.sentPayload
import app.drarorio.bleadvertiseexample.ui.CtrlByGravityActivity
import app.drarorio.bleadvertiseexample.ui.DemoActivity
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.Util
import app.drarorio.bleadvertiseexample.view.GravityView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** The kept tilt-ball, demo and raw advertiser screens. */
@RunWith(RobolectricTestRunner::class)
class LegacyScreensTest {

    /**
     * Builds any activity type through its full setup lifecycle.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun backgroundOf(view: View) = shadowOf(view.background).createdFromResId

    /**
     * The ball is drawn on a SurfaceView, whose holder gives no canvas under Robolectric, so the
     * view never computes a field here; its report to the screen is made by hand instead.
     */
    @Test
    fun tiltBallRunsWhileStartIsHeldAndItsFieldsAreAdvertised() {
        bluetoothOn()
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // An accelerometer is added before the screen starts, so the ball view has a sensor to
        // listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val screen = start(CtrlByGravityActivity::class.java)
        val ball = screen.findViewById<GravityView>(R.id.mySurfaceView)
        val startButton = screen.findViewById<View>(R.id.tvStartSensor)

        // Holding start swaps in the pressed icon and registers the ball view as a sensor
        // listener.
        press(startButton)
        assertEquals(R.drawable.g_icon_start_pre, backgroundOf(startButton))
        assertTrue(waitFor { sensors.hasListener(ball) })
        // mListener is private, so it is read by reflection; the string must match the field's
        // name in GravityView.
        val report = GravityView::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(ball) as GravityView.Listener
        // Right-forward at level 2 gives 0x25. Left-back at level 4 gives 0x4A and stores level 4.
        // The centre field with -1 stops advertising.
        report.onFieldChanged(GravityView.FIELD_RIGHT_FORWARD, 2)
        assertArrayEquals(ctrl(screen, 0x25), sentCommand())
        report.onFieldChanged(GravityView.FIELD_LEFT_BACK, 4)
        assertArrayEquals(ctrl(screen, 0x4A), sentCommand())
        assertEquals(4, SpUtil.getLevel(screen))
        report.onFieldChanged(GravityView.FIELD_CENTER, -1)
        assertFalse(isAdvertising())

        // A field is set again before release, so the release is seen to stop advertising, restore
        // the icon and drop the listener.
        report.onFieldChanged(GravityView.FIELD_FORWARD, 0)
        release(startButton)
        assertEquals(R.drawable.g_icon_start, backgroundOf(startButton))
        assertFalse(isAdvertising())
        assertTrue(waitFor { !sensors.hasListener(ball) })
    }

    /**
     * Checks the condition up to 200 times, 10 ms apart (about 2 seconds), and returns false if it
     * never holds, so the calling assertTrue fails.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(200) {
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun demoArrowVibratesAndAdvertisesItsFrameUntilReleased() {
        // With Bluetooth off, the demo screen asks to enable it and finishes on refusal.
        val refused = start(DemoActivity::class.java)
        val request = shadowOf(refused).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(refused).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(refused.isFinishing)

        bluetoothOn()
        val demo = start(DemoActivity::class.java)
        val vibrator = shadowOf(demo.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        press(demo.findViewById(R.id.btnUp))
        assertTrue(vibrator.isVibrating)
        // For the up arrow, the five-byte payload is expected to start 0x11 0x22 0x33 and end
        // 0xAA, and the screen shows the whole frame as Util.arr2Hex text.
        val payload = sentPayload(5)
        assertArrayEquals(bytes(0x11, 0x22, 0x33), payload.copyOf(3))
        assertEquals(0xAA.toByte(), payload[4])
        assertEquals(Util.arr2Hex(sentFrame()), demo.findViewById<TextView>(R.id.tvAdvertisingData).text)

        release(demo.findViewById(R.id.btnUp))
        assertFalse(vibrator.isVibrating)
        assertFalse(isAdvertising())
        press(demo.findViewById(R.id.btnLeft))
        // The left arrow advertises byte 3 one above the up press's value, with 0xCC last. Adding
        // 1 to a Byte gives an Int, so toByte() wraps: 0x7F (127) becomes 128, read back as -128.
        assertEquals((payload[3] + 1).toByte(), sentPayload(5)[3])
        assertEquals(0xCC.toByte(), sentPayload(5)[4])
    }

    /**
     * Types the address and payload as hex text and presses the operate button.
     */
    private fun send(main: MainActivity, address: String, payload: String) {
        main.findViewById<EditText>(R.id.input_address).setText(address)
        main.findViewById<EditText>(R.id.input_payload).setText(payload)
        main.findViewById<View>(R.id.operate).performClick()
    }

    @Test
    fun rawAdvertiserSendsTheFrameAndTheButtonToggles() {
        bluetoothOn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val button = main.findViewById<Button>(R.id.operate)
        // Case and spaces in the input do not matter: "A1 b2 c3" is read as A1 B2 C3.
        send(main, "A1 b2 c3", "11 22")
        assertArrayEquals(bytes(0x11, 0x22), sentPayload(2, bytes(0xA1, 0xB2, 0xC3)))
        // The info view must show the frame as lowercase two-digit hex, each byte followed by a
        // space, trailing space included.
        val hex = sentFrame().joinToString("") { "%02x ".format(it) }
        assertEquals(hex, main.findViewById<TextView>(R.id.info).text.toString())
        assertEquals("停止", button.text)

        // The operate button toggles: its text moves from 停止 to 发送 as advertising stops, and
        // destroying the screen while sending also stops advertising.
        button.performClick()
        assertFalse(isAdvertising())
        assertEquals("发送", button.text)

        send(main, "A1 b2 c3", "11 22")
        screen.pause().stop().destroy()
        assertFalse(isAdvertising())
    }

    @Test
    fun rawAdvertiserChecksLengthsSupportAndBluetooth() {
        bluetoothOn()
        val main = start(MainActivity::class.java)
        // Two bytes and eleven hex digits both draw the same length toast, a one-digit payload
        // draws the payload toast, and nothing is advertised.
        for (address in listOf("a1b2", "a1b2c3d4e5f")) {
            send(main, address, "11")
            assertEquals("Please input address with length between 3 and 5 bytes", ShadowToast.getTextOfLatestToast())
        }
        send(main, "a1b2c3", "1")
        assertEquals("The payload is at least 1 byte", ShadowToast.getTextOfLatestToast())
        assertFalse(isAdvertising())
        // A trailing odd digit is dropped: "a1b2c3d4e" gives four address bytes and "123" gives
        // the one-byte payload 0x12.
        send(main, "a1b2c3d4e", "123")
        assertArrayEquals(bytes(0x12), sentPayload(1, bytes(0xA1, 0xB2, 0xC3, 0xD4)))

        // Adapter changes persist for the rest of the test. Without multiple-advertisement support
        // the operate button starts disabled, and the disabled-adapter cases below inherit that
        // setting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false)
        val unsupported = start(MainActivity::class.java)
        assertFalse(unsupported.findViewById<View>(R.id.operate).isEnabled)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // Each result starts a new screen, which requests enabling. Refusal shows one toast and
        // finishes the screen; acceptance shows the other toast and the screen stays open.
        for ((result, toast) in listOf(Activity.RESULT_CANCELED to "需开启蓝牙", Activity.RESULT_OK to "蓝牙已开启")) {
            val asking = start(MainActivity::class.java)
            val request = shadowOf(asking).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            shadowOf(asking).receiveResult(request.intent, result, null)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(result == Activity.RESULT_CANCELED, asking.isFinishing)
        }
    }
}
