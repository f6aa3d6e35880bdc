package app.drarorio.bleadvertiseexample

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.media.SoundPool
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.Util
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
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
     * The payload that the last advertised frame carries, after checking the frame: its length,
     * the preamble and the address, with the channel-37 whitening undone and each payload byte's
     * bits put back in order.
     */
    fun sentPayload(payloadLength: Int, address: ByteArray = bytes(0xE1, 0, 4)): ByteArray {
        val frame = sentFrame()
        assertEquals(address.size + payloadLength + 5, frame.size)
        assertArrayEquals(bytes(0x71, 0x0F, 0x55), frame.copyOf(3))
        val plain = dewhiten(frame)
        assertArrayEquals(address.reversedArray(), plain.copyOfRange(3, 3 + address.size))
        return ByteArray(payloadLength) { reverseBits(plain[3 + address.size + it]) }
    }

    /** The 7-byte command of the last advertisement, after its packet ID. */
    fun sentCommand() = sentPayload(8).copyOfRange(1, 8)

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

    /** The shadow of the sound pool that SoundUtil plays through, after a fresh SoundUtil.init. */
    fun freshSoundPool(context: Context): ShadowSoundPool {
        SoundUtil.release()
        SoundUtil.init(context)
        val instance = SoundUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        val pool = instance.javaClass.getDeclaredField("mSoundPool").apply { isAccessible = true }.get(instance)
        return shadowOf(pool as SoundPool)
    }

    fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** The 7-byte control command, with the phone ID stored on this phone. */
    fun ctrl(context: Context, byte2: Int, nec: Int = 0, byte6: Int = 0): ByteArray {
        val id = Util.readID(context)
        return byteArrayOf(0x11, byte2.toByte(), id[0], id[1], nec.toByte(), byte6.toByte(), id[2])
    }
}
