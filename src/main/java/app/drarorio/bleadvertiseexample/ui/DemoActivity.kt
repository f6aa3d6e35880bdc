/*
 * Turns presses on four direction buttons into BLE advertisements that last while the button is
 * held. On press, the activity builds a 5-byte payload from a fixed prefix, a rolling packet ID
 * and the button's command. BLEUtil packs it with a 3-byte address into 13 bytes, which are shown
 * as hex and sent as manufacturer data. On release or cancel, advertising and vibration stop.
 * onResume asks for Bluetooth to be enabled, and the activity closes if the user refuses.
 */
package app.drarorio.bleadvertiseexample.ui

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.util.Util
import com.example.nirjon.bledemo4_advertising.util.BLEUtil
import kotlinx.android.synthetic.main.activity_demo.*

/**
 * 类说明: 项目前期测试数据的Demo
 */
@Deprecated("项目前期测试数据的Demo")
class DemoActivity : AppCompatActivity() {

    // Command bytes placed in payload[4]. For example, 0xAA.toByte() keeps the bit pattern 0xAA
    // (signed value -86).
    companion object {
        private const val CMD_UP = 0xAA
        private const val CMD_DOWN = 0xBB
        private const val CMD_LEFT = 0xCC
        private const val CMD_RIGHT = 0xDD
    }

    private lateinit var mVibrator: Vibrator

    // The same callback instance is passed to startAdvertising and stopAdvertising, because the
    // stop call identifies the advertisement by its callback.
    private val mAdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            Log.i("DemoActivity", "Advertise start succeeds: $settingsInEffect")
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            Log.e("DemoActivity", "Advertise start failed: $errorCode")
        }
    }

    // Rolling ID written into payload[3]. It cycles 1..255 and is never 0.
    private var mPacketID = 0x01

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)
        mVibrator = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator

        // The listener returns true, so it consumes every touch and the button's own click
        // handling never runs.
        btnUp.setOnTouchListener { view, motionEvent ->
            handleTouch(motionEvent, CMD_UP)
            true
        }
        btnDown.setOnTouchListener { view, motionEvent ->
            handleTouch(motionEvent, CMD_DOWN)
            true
        }
        btnLeft.setOnTouchListener { view, motionEvent ->
            handleTouch(motionEvent, CMD_LEFT)
            true
        }
        btnRight.setOnTouchListener { view, motionEvent ->
            handleTouch(motionEvent, CMD_RIGHT)
            true
        }
    }

    // Pressing starts advertising; releasing, or a touch cancelled by the system, stops it. Every
    // other touch action is ignored.
    private fun handleTouch(motionEvent: MotionEvent, cmd: Int) {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) startAdvertising(cmd)
        if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) stopAdvertising()
    }

    // The pattern {100, 100} with repeat index 0 loops the vibration until mVibrator.cancel() in
    // stopAdvertising.
    private fun startAdvertising(cmd: Int) {
        //开启震动
        mVibrator.vibrate(longArrayOf(100, 100), 0)
        //1.获取BluetoothLeAdvertiser对象
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // bluetoothLeAdvertiser can be null, for example when Bluetooth is off, so both the start
        // and stop calls use a safe call.
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        //2.设置AdvertiseSettings对象
        val settings = AdvertiseSettings.Builder()
                //设置为LOW_LATENCY
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                //设置为一直广播, 直到我们手机停止
                .setTimeout(0)
                //设置发射功率级别
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                //设置为可连接
                .setConnectable(true)
                .build()
        //3.构造出AdvertiseData对象
        val address = ByteArray(3)
        address[0] = 0xe1.toByte()
        // address[1] is left at 0.
        address[2] = 4
        // payload[3] and payload[4] change with each press. The first three bytes are constant.
        val payload = ByteArray(5)
        payload[0] = 0x11
        payload[1] = 0x22
        payload[2] = 0x33
        payload[3] = mPacketID.toByte()
        payload[4] = cmd.toByte()

        // The ID is incremented after it is copied, so each press sends the current value.
        // Example: a press sends 0xFF and sets the ID back to 1 for the next press.
        if (mPacketID < 0xFF) {
            mPacketID++
        } else {
            mPacketID = 1
        }

        //BLE Payload
        val rfPayload = ByteArray(13)
        // The lengths 3 and 5 must match address and payload. The result is written into the
        // 13-byte rfPayload.
        BLEUtil.get_rf_payload(address, 3, payload, 5, rfPayload)

        // The label shows the exact bytes that are advertised.
        tvAdvertisingData.text = Util.arr2Hex(rfPayload)
        // rfPayload is sent as manufacturer-specific data under ID 0xfff0.
        val data = AdvertiseData.Builder().addManufacturerData(0xfff0, rfPayload).build()
        //4.开启
        advertiser?.startAdvertising(settings, data, mAdvertiseCallback)
    }

    private fun stopAdvertising() {
        //关震动
        mVibrator.cancel()
        //获取BluetoothLeAdvertiser对象
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A new advertiser lookup is fine here, since stopping matches by callback rather than by
        // advertiser instance.
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        advertiser?.stopAdvertising(mAdvertiseCallback)
    }

    override fun onResume() {
        super.onResume()
        //1.获取BluetoothAdapter对象
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        //判断蓝牙是否打开
        if (!bluetoothAdapter.isEnabled) {
            //请求打开蓝牙
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The request code 233 must match the check in onActivityResult.
            startActivityForResult(intent, 233)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Declining to enable Bluetooth closes the screen. Any other result code keeps it open.
        if (requestCode == 233 && resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
    }
}
