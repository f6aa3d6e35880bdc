/*
 * Screen that drives advertising from a GravityView. Holding tvStartSensor starts the view, and
 * releasing or cancelling the touch stops both the view and advertising. The view's listener maps
 * its field to direction bits in mDirByte and reports a level. A level of -1 stops advertising.
 * Any other level is copied into mLevel and the radio group, then Data.ctrl builds the payload for
 * Util.startAdvertising. The level and sound choices are saved through SpUtil.
 */
package app.drarorio.bleadvertiseexample.ui

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.util.Data
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.Util
import app.drarorio.bleadvertiseexample.view.GravityView
import kotlinx.android.synthetic.main.activity_ctrl_gravity.*

@Deprecated("")
class CtrlByGravityActivity : BaseActivity() {
    // Level sent in the payload. The radio buttons map to 0, 2 and 4.
    private var mLevel = 0
    // Bits from the Data.DIR_* constants, ORed together for diagonals, or 0 for the center and
    // unknown fields.
    private var mDirByte = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ctrl_gravity)
        iv_back.setOnClickListener { onBackPressed() }
        tvStartSensor.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                tvStartSensor.setBackgroundResource(R.drawable.g_icon_start_pre)
                mySurfaceView.start()
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                tvStartSensor.setBackgroundResource(R.drawable.g_icon_start)
                mySurfaceView.stop()
                Util.stopAdvertising()
            }
            // Returning true consumes every touch event, so the view does no click handling of its
            // own.
            true
        }
        radioGroup.isEnabled = false
        // Restores the saved level. A value other than 0, 2 or 4 checks no button but is still
        // kept in mLevel.
        when (SpUtil.getLevel(this).also { mLevel = it }) {
            0 -> radioGroup.check(R.id.radio_0)
            2 -> radioGroup.check(R.id.radio_1)
            4 -> radioGroup.check(R.id.radio_2)
        }
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radio_0 -> mLevel = 0
                R.id.radio_1 -> mLevel = 2
                R.id.radio_2 -> mLevel = 4
            }
            SpUtil.setLevel(this, mLevel)
        }
        // 方向区域 -> 方向字节
        mySurfaceView.setListener { field, level ->
            mDirByte = when (field) {
                GravityView.FIELD_LEFT -> Data.DIR_LEFT
                GravityView.FIELD_FORWARD -> Data.DIR_FORWARD
                GravityView.FIELD_RIGHT -> Data.DIR_RIGHT
                GravityView.FIELD_BACK -> Data.DIR_BACK
                // Diagonals combine two bits. For example, left-back sends DIR_LEFT or DIR_BACK.
                GravityView.FIELD_LEFT_BACK -> Data.DIR_LEFT or Data.DIR_BACK
                GravityView.FIELD_RIGHT_BACK -> Data.DIR_RIGHT or Data.DIR_BACK
                GravityView.FIELD_LEFT_FORWARD -> Data.DIR_LEFT or Data.DIR_FORWARD
                GravityView.FIELD_RIGHT_FORWARD -> Data.DIR_RIGHT or Data.DIR_FORWARD
                GravityView.FIELD_CENTER -> 0
                else -> {
                    Log.e(TAG, "field=$field")
                    0
                }
            }
            // Here -1 means stop. mDirByte still keeps the value just computed.
            if (level == -1) {
                Util.stopAdvertising()
            } else {
                // The radio update goes through runOnUiThread. Checking a button also fires the
                // change listener above, which writes the same level to SpUtil.
                runOnUiThread {
                    when (level) {
                        0 -> radioGroup.check(R.id.radio_0)
                        2 -> radioGroup.check(R.id.radio_1)
                        4 -> radioGroup.check(R.id.radio_2)
                    }
                }
                mLevel = level
                startCtrlAdvertising()
            }
        }
        boxPlayMusic.isChecked = SpUtil.isSoundEnabled(this)
        boxPlayMusic.setOnCheckedChangeListener { _, isChecked ->
            SpUtil.setSoundEnabled(this, isChecked)
            // Turning sound off also stops current playback.
            if (!isChecked) SoundUtil.stop()
        }
    }

    // The duration defaults to 0 and is passed on unchanged. The three trailing arguments to
    // Data.ctrl are always 0 here.
    private fun startCtrlAdvertising(duration: Long = 0) {
        Util.startAdvertising(
                this,
                Data.ctrl(this, mDirByte, mLevel,
                        0, 0, 0),
                duration)
    }
}
