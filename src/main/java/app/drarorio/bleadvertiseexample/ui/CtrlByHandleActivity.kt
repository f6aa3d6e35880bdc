/*
 * Drives a car from an on-screen handle by sending control states as BLE advertisements. Each
 * control edits shared state (direction bits, speed level, rock, park and a one-shot NEC code),
 * then startCtrlAdvertising packs all of it through Data.ctrl into a new advertisement. Nothing is
 * sent until the boxWifi checkbox is checked, and PairRunnable checks it once a pairing
 * advertisement has run for Util.PAIR_DURATION. Park and rock act as locks: toastMessage rejects
 * driving input while either is set and says why. Hold-style buttons set state on ACTION_DOWN and
 * clear it on ACTION_UP or ACTION_CANCEL, sending each time so the car sees both press and
 * release.
 */
package app.drarorio.bleadvertiseexample.ui

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Toast
import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.util.Data
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.ToastUtil
import app.drarorio.bleadvertiseexample.util.Util
import app.drarorio.bleadvertiseexample.view.WheelView

class CtrlByHandleActivity : BaseActivity() {
    /**
     * Forward and back are never set together, and neither are left and right: each press ORs in
     * its own bit and clears the opposite one. park() resets the whole set to 0x00.
     */
    private var mDirByte = 0x00 // F=0x01,B=0x02,R=0x04,L=0x08
    /**
     * Set only by park(). While it is 1, the speed radios, the forward and back buttons and the
     * rock box are refused.
     */
    private var mPark = 0 // 停车，0=non, 1=park
    /**
     * Cleared whenever parking starts, and rocking locks the steering wheel.
     */
    private var mRock = 0 // 摇头，0=non, 1=rockhead
    private val mHandler = Handler()
    /**
     * Replaced with a new instance each time pairing starts, so removeCallbacks always targets the
     * pending one.
     */
    private var mPairRunnable: PairRunnable = PairRunnable()
    /**
     * Holds 0, 2 or 4, which map to radio_0, radio_1 and radio_2, and is persisted through SpUtil.
     */
    private var mLevel = 0
    /**
     * Holds one Data.NEC_* code at a time. Buttons set it on press and reset it to NEC_NONE on
     * release, so the idle state in startCtrlAdvertising can be reached again.
     */
    private var mNEC = 0

    /**
     * Returns true when input must be refused. Parking blocks everything, and rocking blocks
     * everything except rock options. The matching tip is shown as a toast.
     */
    private fun toastMessage(isRockOption: Boolean): Boolean {
        Log.e(TAG, "mPark=$mPark, isRockOption=$isRockOption, mRock=$mRock")
        if (mPark == 1) {
            ToastUtil.showToast(this@CtrlByHandleActivity, R.string.ctrl_park_tips, Toast.LENGTH_SHORT)
            return true
        }
        if (!isRockOption && mRock == 1) {
            ToastUtil.showToast(this@CtrlByHandleActivity, R.string.ctrl_rock_tips, Toast.LENGTH_SHORT)
            return true
        }
        return false
    }

    /**
     * Puts the radio check back on the button matching mLevel. Any other value leaves the group
     * unchanged.
     */
    private fun checkLevelRadio() {
        when (mLevel) {
            0 -> {
                findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_0)
            }

            2 -> {
                findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_1)
            }

            4 -> {
                findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_2)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ctrl_handle)
        findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.boxWifi).setOnClickListener {
            // The click has already toggled the box, so isOpen is true when the box has just
            // become unchecked. startCtrlAdvertising stays silent while pairing runs.
            val isOpen = !findViewById<CheckBox>(R.id.boxWifi).isChecked
            if (isOpen) {
                Log.e(TAG, "开始对码")
                mPairRunnable = PairRunnable()
                Util.startAdvertising(
                    this@CtrlByHandleActivity,
                    Data.pair(this@CtrlByHandleActivity)
                )
                // Pairing lasts PAIR_DURATION, after which PairRunnable stops it and checks the
                // box.
                mHandler.postDelayed(mPairRunnable, Util.PAIR_DURATION)
            } else {
                // Cancelling the pending runnable keeps it from re-checking the box after the user
                // has stopped pairing.
                mHandler.removeCallbacks(mPairRunnable)
                Util.stopAdvertising()
            }
        }
        // Restores the saved speed level before the radio listeners are attached.
        mLevel = SpUtil.getLevel(this)
        when (mLevel) {
            0 -> {
                findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_0)
            }

            2 -> {
                findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_1)
            }

            4 -> {
                findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_2)
            }
        }
        findViewById<View>(R.id.radio_0).setOnClickListener {
            // When input is refused, the RadioGroup has already moved its check, so
            // checkLevelRadio moves it back to the current mLevel.
            if (toastMessage(false)) {
                checkLevelRadio()
                return@setOnClickListener
            }
            playSound(R.raw.bee, false)
            mLevel = 0
            SpUtil.setLevel(this@CtrlByHandleActivity, mLevel)
            startCtrlAdvertising(false)
        }
        findViewById<View>(R.id.radio_1).setOnClickListener {
            if (toastMessage(false)) {
                checkLevelRadio()
                return@setOnClickListener
            }
            playSound(R.raw.bee, false)
            mLevel = 2
            SpUtil.setLevel(this@CtrlByHandleActivity, mLevel)
            startCtrlAdvertising(false)
        }
        findViewById<View>(R.id.radio_2).setOnClickListener {
            if (toastMessage(false)) {
                checkLevelRadio()
                return@setOnClickListener
            }
            playSound(R.raw.bee, false)
            mLevel = 4
            SpUtil.setLevel(this@CtrlByHandleActivity, mLevel)
            startCtrlAdvertising(false)
        }
        findViewById<View>(R.id.boxRock).setOnClickListener {
            // This is the state after the click.
            val isRock = findViewById<CheckBox>(R.id.boxRock).isChecked
            if (mPark == 1) {
                // The tip shows only when the user tried to turn rocking on, and the box is forced
                // off either way.
                if (isRock) ToastUtil.showToast(this@CtrlByHandleActivity, R.string.ctrl_park_tips, Toast.LENGTH_SHORT)
                findViewById<CheckBox>(R.id.boxRock).isChecked = false
                return@setOnClickListener
            }
            playSound(R.raw.bee, false)
            mRock = if (isRock) 1 else 0
            // Rocking locks the wheel, and touching it then reaches onCantTouch, which shows the
            // rock tip.
            findViewById<WheelView>(R.id.wheelView).setCanTouch(!isRock)
            startCtrlAdvertising()
        }
        findViewById<View>(R.id.boxStop).setOnClickListener { park(findViewById<CheckBox>(R.id.boxStop).isChecked) }
        findViewById<View>(R.id.iv_up).setOnTouchListener { v: View?, event: MotionEvent ->
            if (toastMessage(false)) return@setOnTouchListener true
            if (event.action == MotionEvent.ACTION_DOWN) {
                findViewById<ImageView>(R.id.iv_up)
                    .setImageResource(R.mipmap.icon_up_press)
                playSound(R.raw.forward, true)
                // If back and right are set, pressing up leaves forward and right, so a turn in
                // progress survives the change of drive direction.
                mDirByte = (mDirByte or Data.DIR_FORWARD) and Data.DIR_BACK.inv()
                startCtrlAdvertising(false)
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<ImageView>(R.id.iv_up).setImageResource(R.mipmap.icon_up)
                SoundUtil.stop(R.raw.forward)
                // Release clears only the forward bit, and any turn bit stays.
                mDirByte = mDirByte and Data.DIR_FORWARD.inv()
                startCtrlAdvertising(false)
            }
            true
        }
        findViewById<View>(R.id.iv_down).setOnTouchListener { v: View?, event: MotionEvent ->
            if (toastMessage(false)) return@setOnTouchListener true
            if (event.action == MotionEvent.ACTION_DOWN) {
                findViewById<ImageView>(R.id.iv_down)
                    .setImageResource(R.mipmap.icon_down_press)
                playSound(R.raw.back, true)
                mDirByte = (mDirByte or Data.DIR_BACK) and Data.DIR_FORWARD.inv()
                startCtrlAdvertising(false)
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<ImageView>(R.id.iv_down).setImageResource(R.mipmap.icon_down)
                SoundUtil.stop(R.raw.back)
                mDirByte = mDirByte and Data.DIR_BACK.inv()
                startCtrlAdvertising(false)
            }
            true
        }
        findViewById<View>(R.id.iv_horn).setOnTouchListener { v: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                findViewById<ImageView>(R.id.iv_horn).setImageResource(R.mipmap.horn_press)
                playSound(R.raw.bee, false)
                // The code is sent while the button is held and cleared on release.
                mNEC = Data.NEC_POWER_HORN
                Log.e(TAG, "喇叭")
                startCtrlAdvertising()
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<ImageView>(R.id.iv_horn).setImageResource(R.mipmap.horn)
                SoundUtil.stop(R.raw.horn)
                mNEC = Data.NEC_NONE
                startCtrlAdvertising()
            }
            true
        }
        findViewById<WheelView>(R.id.wheelView).setOnWheelListener(object : WheelView.OnWheelListener {
            // Called when the wheel is touched while locked.
            override fun onCantTouch() {
                toastMessage(false)
            }

            override fun onUp() {
                SoundUtil.stop(R.raw.turn)
                // Letting go of the wheel clears both turn bits and sends the straight state.
                mDirByte = (mDirByte and Data.DIR_RIGHT.inv()) and Data.DIR_LEFT.inv()
                startCtrlAdvertising(false)
            }

            override fun onDown() {
                playSound(R.raw.turn, true)
            }

            // direction: -1 = left, 0 = center, 1 = right
            override fun onDirectionChanged(direction: Int) {
                when (direction) {
                    -1 -> {
                        Log.i(TAG, "左拐 <-")
                        mDirByte = (mDirByte or Data.DIR_LEFT) and Data.DIR_RIGHT.inv()
                        startCtrlAdvertising(false)
                    }

                    // Centering clears the turn bits without sending; the send follows in onUp or
                    // with the next control change.
                    0 -> {
                        Log.i(TAG, "回正")
                        mDirByte = (mDirByte and Data.DIR_LEFT.inv()) and Data.DIR_RIGHT.inv()
                    }

                    1 -> {
                        Log.i(TAG, "右拐 ->")
                        mDirByte = (mDirByte or Data.DIR_RIGHT) and Data.DIR_LEFT.inv()
                        startCtrlAdvertising(false)
                    }
                }
            }
        })
        // This is set before the listener is attached, so restoring it does not write the
        // preference back.
        findViewById<CheckBox>(R.id.boxPlayMusic).isChecked = SpUtil.isSoundEnabled(this)
        findViewById<CheckBox>(R.id.boxPlayMusic).setOnCheckedChangeListener { _, isChecked ->
            SpUtil.setSoundEnabled(this@CtrlByHandleActivity, isChecked)
            // Turning sound off stops all sounds at once.
            if (!isChecked) SoundUtil.stop()
        }
        findViewById<View>(R.id.iv_next_song).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                findViewById<ImageView>(R.id.iv_next_song).setImageResource(R.mipmap.ic_next_song_pre)
                Log.e(TAG, "下一曲")
                mNEC = Data.NEC_POWER_NEXT
                playSound(R.raw.bee, false)
                startCtrlAdvertising()
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<ImageView>(R.id.iv_next_song).setImageResource(R.mipmap.ic_next_song)
                mNEC = Data.NEC_NONE
                startCtrlAdvertising()
            }
            true
        }
        findViewById<View>(R.id.boxLighting).setOnTouchListener { v: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                Log.e(TAG, "灯光")
                findViewById<ImageView>(R.id.boxLighting).setImageResource(R.mipmap.ic_light_off)
                // Same press-and-release pattern as the horn, with the light code.
                mNEC = Data.NEC_POWER_LIGHT
                playSound(R.raw.bee, false)
                startCtrlAdvertising()
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<ImageView>(R.id.boxLighting).setImageResource(R.mipmap.ic_light_on)
                mNEC = Data.NEC_NONE
                startCtrlAdvertising()
            }
            true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the runnable keeps it from touching views after the activity is gone.
        mHandler.removeCallbacks(mPairRunnable)
    }

    /**
     * Effects play only while the sound box is checked. Looping sounds are stopped explicitly on
     * release.
     */
    private fun playSound(id: Int, isLoop: Boolean) {
        if (findViewById<CheckBox>(R.id.boxPlayMusic).isChecked) {
            if (isLoop) SoundUtil.playLoop(id) else SoundUtil.play(id)
        }
    }

    /**
     * Parking stops every sound, zeroes direction and rock, resets the drive images, unchecks rock
     * and locks the wheel. Unparking only clears mPark and unlocks the wheel. Level and direction
     * are not restored.
     */
    private fun park(isPark: Boolean) {
        if (isPark) {
            SoundUtil.stop()
            playSound(R.raw.shache, false)
            mPark = 1
            mRock = 0
            mDirByte = 0x00
            findViewById<ImageView>(R.id.iv_up).setImageResource(R.mipmap.icon_up)
            findViewById<ImageView>(R.id.iv_down).setImageResource(R.mipmap.icon_down)
            findViewById<CheckBox>(R.id.boxRock).isChecked = false
            findViewById<WheelView>(R.id.wheelView).setCanTouch(false)
        } else {
            playSound(R.raw.bee, false)
            mPark = 0
            findViewById<WheelView>(R.id.wheelView).setCanTouch(true)
        }
        // Both parking and unparking are sent at once.
        startCtrlAdvertising()
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume()")
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "onStop()")
        // Advertising stops when the activity leaves the screen. The next control change sends
        // again if the box is still checked.
        Util.stopAdvertising()
    }

    /**
     * Does nothing unless the boxWifi box is checked. It builds one packet from all the current
     * state fields and starts advertising it.
     */
    private fun startCtrlAdvertising(isDoOnce: Boolean = true) {
        if (!findViewById<CheckBox>(R.id.boxWifi).isChecked) {
            return
        }
        var durationMs: Long = 0
        // With no direction, rock, park or NEC code, the idle state is advertised with
        // ADV_DURATION. Any active control passes 0 instead.
        if (mDirByte == 0x00 && mRock == 0 && mPark == 0 && mNEC == Data.NEC_NONE) {
            //车子发送停车动作， 手机无操作状态下间隔广播
            durationMs = ADV_DURATION
            Log.e(TAG, "无操作状态，广播" + durationMs + " ms")
        }
        val ctrl = Data.ctrl(this, mDirByte, mLevel, mRock, mPark, mNEC)
        Util.startAdvertising(this, ctrl, durationMs)
    }

    /**
     * Ends pairing and checks the box, which enables control advertising. Setting isChecked from
     * code does not fire the box's click listener, so pairing does not restart.
     */
    private inner class PairRunnable : Runnable {
        override fun run() {
            Log.e(TAG, "停止对码")
            Util.stopAdvertising()
            findViewById<CheckBox>(R.id.boxWifi)?.isChecked = true
        }
    }

    companion object {
        /**
         * Duration, in milliseconds, passed with the idle state.
         */
        private const val ADV_DURATION: Long = 3000
    }
}
