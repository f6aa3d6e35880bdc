/*
 * BLE remote helpers: hex and bit-string conversion, a random 3-byte phone ID kept in SpUtil, and
 * command advertising. startAdvertising stops any earlier broadcast and prefixes the command with
 * a rolling packet ID. It wraps the result with BLEUtil.get_rf_payload and advertises it as
 * manufacturer data. An optional main-thread timer then calls stopAdvertising, which shares the
 * pending runnable and the callback with it.
 */
package app.drarorio.bleadvertiseexample.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.nirjon.bledemo4_advertising.util.BLEUtil

object Util {

    private const val TAG = "Util"

    private val mHandler = Handler(Looper.getMainLooper())
    private var mStopRunnable = StopRunnable()
    private var mPacketID: Int = 1
    const val PAIR_DURATION = 3000L

    fun byte2Binary(byte: Int): String {
        var result = ""
        // Prepends bits 0 to 7, so the string reads most significant bit first; 0x35 gives
        // "00110101", and bits above 7 are ignored.
        for (i in 0..7) {
            result = if (((byte shr i) and 1) == 1) "1$result" else "0$result"
        }
        return result
    }

    fun hex2Arr(hex: String): ByteArray {
        // A trailing odd character is dropped. "e1a0" gives E1 A0, and a non-hex pair throws
        // NumberFormatException.
        val len = hex.length / 2
        val result = ByteArray(len)
        for (i in 0 until len) {
            result[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return result
    }

    fun arr2Hex(array: ByteArray): String {
        val sb = StringBuilder()
        for (byte in array)
            // Negative bytes print unsigned, so -1 becomes "ff".
            sb.append(String.format("%02x ", byte))
        return sb.toString().trim()
    }

    fun writeID(context: Context) {
        if (SpUtil.getSelfID(context) == "FFFFFF") {
            SpUtil.setSelfID(context, arr2Hex(randomId()))
        }
    }

    /**
     * 读取留存的手机端ID
     * @return 3字节的ID
     * */
    fun readID(context: Context): ByteArray {
        val str = SpUtil.getSelfID(context)
        Log.e(TAG, "readID() - $str")
        // Spaces written by writeID are removed before parsing. Data indexes three bytes of the
        // result, so a stored ID shorter than six hex digits fails there.
        return hex2Arr(str.replace(" ", ""))
    }

    /**
     * 随机生成3字节ID
     *
     * @return 3字节的ID
     */
    private fun randomId(): ByteArray {
        val id = ByteArray(3)
        for (index in id.indices) {
            id[index] = (Math.random() * 256).toInt().toByte()
        }
        Log.i(TAG, "randomId() - ${arr2Hex(id)}")
        return id
    }

    fun startAdvertising(context: Context, cmd: ByteArray, duration: Long = 0L, pidIncrease: Boolean = true) {
        stopAdvertising()
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val mBluetoothLeAdvertiser = mBluetoothAdapter.bluetoothLeAdvertiser

        // 广播设置
        val settings = AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true) // 广播是否需要连接
            .setTimeout(0) // 广播时间，0 表示不限时
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) // LOW、MEDIUM、HIGH。不同有不同的功耗
            .build()

        // mac
        val mac = byteArrayOf(0xE1.toByte(), 0, 4)
        // pid
        val pid = ByteArray(1 + cmd.size)
        pid[0] = mPacketID.toByte()
        System.arraycopy(cmd, 0, pid, 1, cmd.size)
        // PID增长到超出时，重置为1(跳过0)
        if (pidIncrease) {
            // With pidIncrease false the same packet ID is sent again; otherwise 255 wraps to 1.
            mPacketID = if (mPacketID < 0xFF) mPacketID + 1 else 1
        }

        // Sized as 3 bytes for mac, plus the pid bytes, plus 5; a 7-byte ctrl packet gives a pid
        // of 8 and a payload of 16.
        val payload = ByteArray(3 + pid.size + 5)
        BLEUtil.get_rf_payload(mac, mac.size, pid, pid.size, payload)

        // data
        val data = AdvertiseData.Builder().addManufacturerData(0xFFF0, payload).build()
        // bluetoothLeAdvertiser is null when Bluetooth is off; in that case nothing is sent and no
        // error is raised.
        mBluetoothLeAdvertiser?.startAdvertising(settings, data, mAdvertiseCallback)

        // 自动停止广播时间
        if (duration > 200L) {
            mStopRunnable = StopRunnable()
            mHandler.postDelayed(mStopRunnable, duration)
        }
    }

    private class StopRunnable : Runnable {
        override fun run() {
            Log.e(TAG, "自动停止广播")
            stopAdvertising()
        }
    }

    fun stopAdvertising() {
        Log.w(TAG, "stopAdvertising()")

        mHandler.removeCallbacks(mStopRunnable)
        BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser?.stopAdvertising(mAdvertiseCallback)
    }

    private val mAdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            super.onStartSuccess(settingsInEffect)
            Log.i(TAG, "onStartSuccess() - $settingsInEffect")
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            Log.e(TAG, "onStartFailure() - errorCode=$errorCode")
        }
    }
}
