package app.drarorio.bleadvertiseexample

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Helpers shared by the tests: Bluetooth, touches, and reading the advertised frame back. */
object TestSupport {

    fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    fun advertiser(): ShadowBluetoothLeAdvertiser {
        idle()
        return shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser)
    }

    fun isAdvertising() = advertiser().advertisementRequestCount > 0

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun passTime(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    fun press(view: View) = touch(view, MotionEvent.ACTION_DOWN)

    fun release(view: View) = touch(view, MotionEvent.ACTION_UP)

    /** Pairs the way a user does: the box turns checked, then unchecked (pairing), then 3 s pass. */
    fun pair(activity: Activity) {
        val box = activity.findViewById<CheckBox>(R.id.boxWifi)
        box.performClick()
        box.performClick()
        passTime(3000)
    }

    /** The manufacturer data 0xFFF0 of the last advertisement. */
    fun sentFrame(): ByteArray = advertiser().lastAdvertisingData.manufacturerSpecificData[0xFFF0]

    /**
     * The command that the last advertised frame carries, after checking the frame: its length,
     * the preamble and the address E1 00 04, with the channel-37 whitening undone and each
     * payload byte's bits put back in order. The packet ID before the command is skipped.
     */
    fun sentCommand(commandLength: Int = 7, address: ByteArray = byteArrayOf(0xE1.toByte(), 0, 4)): ByteArray {
        val frame = sentFrame()
        assertEquals(address.size + 1 + commandLength + 5, frame.size)
        assertArrayEquals(byteArrayOf(0x71, 0x0F, 0x55), frame.copyOf(3))
        val plain = dewhiten(frame)
        assertArrayEquals(address.reversedArray(), plain.copyOfRange(3, 3 + address.size))
        val start = 3 + address.size + 1
        return ByteArray(commandLength) { reverseBits(plain[start + it]) }
    }

    fun reverseBits(b: Byte) = (Integer.reverse(b.toInt() and 0xFF) ushr 24).toByte()

    /** Bytes after the preamble XORed with the BLE whitening of channel 37 (LFSR seed 0xA6). */
    fun dewhiten(frame: ByteArray): ByteArray {
        val plain = frame.copyOf()
        var lfsr = 0xA6
        for (i in 3 until plain.size) {
            var b = plain[i].toInt()
            var mask = 1
            while (mask < 0x100) {
                if (lfsr and 0x80 != 0) {
                    lfsr = lfsr xor 0x11
                    b = b xor mask
                }
                lfsr = (lfsr shl 1) and 0xFF
                mask = mask shl 1
            }
            plain[i] = b.toByte()
        }
        return plain
    }

    fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
