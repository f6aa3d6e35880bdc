/*
 * Drives the gravity control screen under Robolectric through a shadow gravity sensor. Each test
 * starts with the screen built, Bluetooth on and pairing done. It then feeds sensor events and
 * checks the advertised command, the steer image, the sounds played and the gear radio. In these
 * tests tilt has an effect only between pressing and releasing the start button.
 */
package app.drarorio.bleadvertiseexample

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.RadioGroup
import app.drarorio.bleadvertiseexample.TestSupport.bluetoothOn
import app.drarorio.bleadvertiseexample.TestSupport.ctrl
import app.drarorio.bleadvertiseexample.TestSupport.freshSoundPool
import app.drarorio.bleadvertiseexample.TestSupport.idle
import app.drarorio.bleadvertiseexample.TestSupport.isAdvertising
import app.drarorio.bleadvertiseexample.TestSupport.pair
import app.drarorio.bleadvertiseexample.TestSupport.press
import app.drarorio.bleadvertiseexample.TestSupport.release
import app.drarorio.bleadvertiseexample.TestSupport.sentCommand
import app.drarorio.bleadvertiseexample.ui.CtrlByGravityActivity2
import app.drarorio.bleadvertiseexample.ui.PrivacyActivity
import app.drarorio.bleadvertiseexample.util.SpUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The gravity control screen. */
@RunWith(RobolectricTestRunner::class)
class CtrlByGravityActivity2Test {
    private lateinit var sensorManager: SensorManager
    /**
     * A shadow gravity sensor shared by setup and tilt(); every event is sent as coming from it.
     */
    private val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
    private lateinit var screen: CtrlByGravityActivity2

    @Before
    fun startPaired() {
        sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor is registered before the activity is built, so it already exists when the
        // screen starts.
        shadowOf(sensorManager).addSensor(gravity)
        bluetoothOn()
        screen = Robolectric.buildActivity(CtrlByGravityActivity2::class.java).setup().get()
        // Pairing acts on the built screen, so it comes after setup; every test therefore begins
        // paired.
        pair(screen)
    }

    /**
     * Sends one gravity event with the given first two axes and a fixed third axis of 5, then
     * calls idle() before the caller checks the result.
     */
    private fun tilt(axis0: Float, axis1: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(axis0, axis1, 5f)).build()
        )
        idle()
    }

    @Test
    fun holdingStartTiltDrivesMovesTheSteerAndReleaseStops() {
        val sounds = freshSoundPool(screen)
        val steer = screen.findViewById<View>(R.id.iv_steer)
        val start = screen.findViewById<View>(R.id.tvStartSensor)
        // A tilt before start is held is ignored and nothing is advertised.
        tilt(-5f, 0f)
        assertFalse(isAdvertising())

        press(start)
        // The steer's resting position is read after the press but before any tilt, so later moves
        // are measured against it.
        val centre = steer.y
        tilt(-5f, 0f)
        // A -5 tilt on the first axis is expected to give 0x41, together with the forward sound
        // and radio_2 checked.
        assertArrayEquals(ctrl(screen, 0x41), sentCommand())
        assertTrue(steer.y < centre)
        assertTrue(sounds.wasResourcePlayed(R.raw.forward))
        assertEquals(R.id.radio_2, screen.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)

        // Releasing start stops advertising and recentres the steer, and a later tilt stays
        // ignored.
        release(start)
        assertFalse(isAdvertising())
        assertEquals(centre, steer.y)
        tilt(-5f, 0f)
        assertFalse(isAdvertising())
    }

    @Test
    fun tiltThresholdsPickDirectionAndGearAndLevelGroundStops() {
        press(screen.findViewById(R.id.tvStartSensor))
        // Each pair maps (axis0, axis1) to the expected byte. On axis0, -1.5 gives 0x01, -3 gives
        // 0x21, +2.5 gives 0x02, +4 gives 0x22 and +6 gives 0x42. Adding axis1 = 3 to -3 turns
        // 0x21 into 0x25, and axis1 = -3 alone gives 0x08. The cases run in order on one screen.
        val expected = listOf(
            floatArrayOf(2.5f, 0f) to 0x02, floatArrayOf(4f, 0f) to 0x22, floatArrayOf(6f, 0f) to 0x42,
            floatArrayOf(-1.5f, 0f) to 0x01, floatArrayOf(-3f, 0f) to 0x21, floatArrayOf(-3f, 3f) to 0x25,
            floatArrayOf(0f, -3f) to 0x08
        )
        for ((values, byte2) in expected) {
            tilt(values[0], values[1])
            // The tilt values, as text, are the failure message, so a failing case names its tilt.
            assertArrayEquals(values.contentToString(), ctrl(screen, byte2), sentCommand())
        }
        // The last case, 0x08, carries no 0x20 or 0x40 bits, and the stored level afterwards is 0.
        assertEquals(0, SpUtil.getLevel(screen))
        // Level ground stops advertising.
        tilt(0f, 0f)
        assertFalse(isAdvertising())
    }

    @Test
    fun privacyLinksOpenTheirPages() {
        screen.findViewById<View>(R.id.tvPrivacy).performClick()
        // Each link starts an activity whose "extra_flag" int extra carries the matching
        // PrivacyActivity flag.
        assertEquals(PrivacyActivity.FLAG_PRIVACY, shadowOf(screen).nextStartedActivity.getIntExtra("extra_flag", 0))
        screen.findViewById<View>(R.id.tvAgreement).performClick()
        assertEquals(PrivacyActivity.FLAG_AGREEMENT, shadowOf(screen).nextStartedActivity.getIntExtra("extra_flag", 0))
    }
}
