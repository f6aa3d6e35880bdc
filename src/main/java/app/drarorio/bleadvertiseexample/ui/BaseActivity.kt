/*
 * Shared base for the screens. On each resume it asks the user to turn Bluetooth on if the default
 * adapter is off, and it closes the screen if that request is cancelled. onCreate sets TAG from
 * the runtime class name and applies MyContextWrapper.updateConfiguration. onDestroy calls
 * Util.stopAdvertising.
 */
package app.drarorio.bleadvertiseexample.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.drarorio.bleadvertiseexample.util.MyContextWrapper
import app.drarorio.bleadvertiseexample.util.Util

open class BaseActivity : AppCompatActivity() {
    companion object {
        private const val REQ_ENABLE_BT = 233
    }

    var TAG = ""
    /**
     * Subclasses can set this to false to skip the Bluetooth check in onResume.
     */
    var isRequestEnableBt = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TAG = javaClass.simpleName
        Log.e(TAG, "onCreate()")
        MyContextWrapper.updateConfiguration(this)
    }

    override fun onResume() {
        super.onResume()
        if (isRequestEnableBt) {
            // 蓝牙适配器
            val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // 是否开启蓝牙功能
            if (!bluetoothAdapter.isEnabled)
            // 开启蓝牙功能
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQ_ENABLE_BT
                )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancel closes the screen. Any other result keeps it open, and onResume asks again
        // while Bluetooth stays off.
        if (requestCode == REQ_ENABLE_BT && resultCode == RESULT_CANCELED) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy()")
        Util.stopAdvertising()
    }
}
