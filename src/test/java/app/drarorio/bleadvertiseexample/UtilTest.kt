/*
 * Exercises SoundUtil playback, the JUtil and Util helpers, the phone ID, and the command bytes
 * Data builds, under Robolectric. The sound test reads playbacks from the shadow pool that
 * freshSoundPool swaps in, so every count includes plays made by the control screen as well. The
 * packet ID test sends through Util.startAdvertising and reads byte 0 of the 8-byte payload back
 * through TestSupport.sentPayload.
 */
package app.drarorio.bleadvertiseexample

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import app.drarorio.bleadvertiseexample.TestSupport.bluetoothOn
import app.drarorio.bleadvertiseexample.TestSupport.bytes
import app.drarorio.bleadvertiseexample.TestSupport.freshSoundPool
import app.drarorio.bleadvertiseexample.TestSupport.pair
import app.drarorio.bleadvertiseexample.TestSupport.press
import app.drarorio.bleadvertiseexample.TestSupport.sentPayload
import app.drarorio.bleadvertiseexample.ui.CtrlByHandleActivity
import app.drarorio.bleadvertiseexample.util.Data
import app.drarorio.bleadvertiseexample.util.JUtil
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.Util
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.GregorianCalendar

/** Sound effects and helpers, and the command bytes the control screens rest on. */
@RunWith(RobolectricTestRunner::class)
class UtilTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun soundsPlayLoopOnceUntilStoppedAndTheSoundBoxSilencesAScreen() {
        val sounds = freshSoundPool(context)
        SoundUtil.playLoop(R.raw.turn)
        // A second playLoop of a sound that is already looping starts no new playback, so the list
        // below holds one entry, with loop -1.
        SoundUtil.playLoop(R.raw.turn)
        assertEquals(listOf(-1), sounds.getResourcePlaybacks(R.raw.turn).map { it.loop })
        SoundUtil.stop(R.raw.turn)
        SoundUtil.playLoop(R.raw.turn)
        SoundUtil.stop()
        SoundUtil.playLoop(R.raw.turn)
        SoundUtil.play(R.raw.bee)
        SoundUtil.play(R.raw.bee)
        // One from the first playLoop, and one after each of stop(R.raw.turn) and stop(), since
        // both let playLoop start again.
        assertEquals(3, sounds.getResourcePlaybacks(R.raw.turn).size)
        assertEquals(listOf(0, 0), sounds.getResourcePlaybacks(R.raw.bee).map { it.loop })

        bluetoothOn()
        val screen = Robolectric.buildActivity(CtrlByHandleActivity::class.java).setup().get()
        pair(screen)
        val soundBox = screen.findViewById<View>(R.id.boxPlayMusic)
        press(screen.findViewById(R.id.iv_up))
        soundBox.performClick()
        // Two clicks put the box back where it was, so the second press of iv_up still plays
        // R.raw.forward.
        soundBox.performClick()
        press(screen.findViewById(R.id.iv_up))
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.forward).size)
        // This third click turns sound off, so pressing iv_down then plays nothing.
        soundBox.performClick()
        press(screen.findViewById(R.id.iv_down))
        assertFalse(sounds.wasResourcePlayed(R.raw.back))
        assertFalse(SpUtil.isSoundEnabled(screen))
        // A new screen starts with the box unchecked, so the choice outlives the screen that made
        // it.
        val next = Robolectric.buildActivity(CtrlByHandleActivity::class.java).setup().get()
        assertFalse(next.findViewById<CheckBox>(R.id.boxPlayMusic).isChecked)
    }

    @Test
    fun helpersFormatTimeSetStatusBarAndConvertHex() {
        // GregorianCalendar months start at 0, so 8 is September, which gives "09" in the output.
        val time = GregorianCalendar(2020, 8, 16, 13, 5).timeInMillis
        assertEquals("2020-09-16 13:05", JUtil.formatTime(time, "yyyy-MM-dd HH:mm"))

        val activity = Robolectric.buildActivity(CtrlByHandleActivity::class.java).setup().get()
        val layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        JUtil.lightStatusBar(activity, true)
        assertEquals(layout or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.window.decorView.systemUiVisibility)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        JUtil.lightStatusBar(activity, false)
        assertEquals(layout, activity.window.decorView.systemUiVisibility)

        assertEquals("00110101", Util.byte2Binary(0x35))
        // Passing -1 yields only the low 8 bits, all set.
        assertEquals("11111111", Util.byte2Binary(-1))
        assertArrayEquals(bytes(0xA1, 0x0B, 0xFF), Util.hex2Arr("a10bff"))
        assertEquals("a1 0b ff", Util.arr2Hex(bytes(0xA1, 0x0B, 0xFF)))
    }

    @Test
    fun phoneIdIsWrittenOnceAndCommandsCarryIt() {
        // Before writeID runs, readID returns 0xFF in all three bytes.
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF), Util.readID(context))
        Util.writeID(context)
        val id = Util.readID(context)
        SpUtil.setSelfID(context, "01 02 03")
        Util.writeID(context)
        // Neither setSelfID nor a second writeID changes the ID once it has been written.
        assertArrayEquals(id, Util.readID(context))

        // In these expected arrays, each command starts with a type byte, 0x11 for control and
        // 0x22 for pairing, and spreads the phone ID over bytes 2, 3 and 6.
        assertArrayEquals(
            byteArrayOf(0x11, 0x35, id[0], id[1], 0x16, 0x88.toByte(), id[2]),
            Data.ctrl(context, Data.DIR_FORWARD or Data.DIR_RIGHT, 3, 0, 1, Data.NEC_POWER_HORN)
        )
        assertArrayEquals(
            byteArrayOf(0x11, 0xF8.toByte(), id[0], id[1], 0, 0x40, id[2]),
            Data.ctrl(context, Data.DIR_LEFT, 15, 1, 0)
        )
        assertArrayEquals(byteArrayOf(0x22, 0, id[0], id[1], 0, 0, id[2]), Data.pair(context))
    }

    @Test
    fun packetIdCountsUpSkipsZeroAndCanBeReused() {
        bluetoothOn()
        val command = Data.pair(context)
        fun sentId(pidIncrease: Boolean = true): Int {
            Util.startAdvertising(context, command, 0, pidIncrease)
            return sentPayload(8)[0].toInt() and 0xFF
        }
        val first = sentId()
        // With pidIncrease false, the call sends the next ID but does not keep it, so the
        // following increasing call sends the same ID again; for example, if first is 7, both
        // calls send 8.
        assertEquals(first % 255 + 1, sentId(false))
        assertEquals(first % 255 + 1, sentId())
        // Once the ID reaches 0xFF, it wraps to 1 rather than 0, because 255 % 255 + 1 = 1.
        while (sentId() != 0xFF) Unit
        assertEquals(1, sentId())
    }
}
