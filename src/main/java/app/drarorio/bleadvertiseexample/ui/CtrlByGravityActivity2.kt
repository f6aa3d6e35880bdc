/*
 * Turns phone tilt into drive commands while a start button is held down. On touch-down, the
 * activity registers a gravity-sensor listener. Each reading is mapped to direction bits and a
 * speed level of 0, 2 or 4, shown on the steering view and radio group, and passed to Util's
 * advertising only when either value differs from the last one stored in mDirByte and mLevel.
 * Releasing the button unregisters the listener, stops advertising and clears mDirByte. A separate
 * checkbox runs a timed pairing broadcast through mHandler and PairRunnable.
 */
package app.drarorio.bleadvertiseexample.ui

import android.content.Context
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.util.Data
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.Util
import app.drarorio.bleadvertiseexample.view.ControllerView

class CtrlByGravityActivity2 : BaseActivity() {

    /**
     * Direction bits from the most recent change; each sensor event compares against it, and zero
     * means no direction bit is set.
     */
    private var mDirByte: Int = 0

    private var mSensorManager: SensorManager? = null
    private var mSensor: Sensor? = null

    /**
     * Starts at -1, but onCreate replaces it with the stored level before any sensor event can
     * arrive.
     */
    private var mLevel = -1
    /**
     * Never set back to true, so only the first reading after creation resets the steering view
     * here; later presses rely on the reset done on release.
     */
    private var mFirstChange = true

    /**
     * Cleared while setSpeedStatus checks a radio button, so that programmatic check does not
     * change mLevel through the group's listener.
     */
    private var isFromUser = true

    private val mSensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {

            if (mFirstChange) {
                findViewById<ControllerView>(R.id.controllerView).restorePosition()
                mFirstChange = false
            }

            var dirByte = mDirByte
            // Each gravity component of about -10 to 10 m/s² maps near 0..256; for example, 0
            // gives 128 and 9.8 gives (0.98+1)*128 = 253.
            val yPos: Int = ((event.values[1] / 10.0 + 1) * 128).toInt()
            val xPos: Int = ((event.values[0] / 10.0 + 1) * 128).toInt()

            var speed = 0

            // Tilt along axis 0 selects direction (forward/back) and speed level
            if (event.values[0] > 2f) {
                Log.d(TAG, "values[0] > 2.0f 后退")
                // Back speed bands: values in (2,3) give level 0, [3,5) give 2, and 5 or more give
                // 4; for example, 4.0 gives speed 2. At level 0 the back bit is still set.
                if (event.values[0] < 3f) {
                    setSpeedStatus(0)
                } else if (event.values[0] < 5f) {
                    speed = 2
                    setSpeedStatus(2)
                } else {
                    speed = 4
                    setSpeedStatus(4)
                }
                playSound(R.raw.back)
                // Setting one of the forward/back bits always clears the other, so both are never
                // sent together.
                dirByte = (dirByte or Data.DIR_BACK) and Data.DIR_FORWARD.inv()
            } else if (event.values[0] < -1f) {
                Log.d(TAG, "values[0] < -1.0f 前进")
                // Forward bands are shifted from the back ones: (-2,-1) gives 0, (-4,-2] gives 2,
                // and -4 or less gives 4.
                if (event.values[0] > -2f) {
                    setSpeedStatus(0)
                } else if (event.values[0] > -4f) {
                    speed = 2
                    setSpeedStatus(2)
                } else {
                    speed = 4
                    setSpeedStatus(4)
                }
                playSound(R.raw.forward)
                dirByte = (dirByte or Data.DIR_FORWARD) and Data.DIR_BACK.inv()
            } else {
                // Dead zone from -1 to 2 inclusive clears both drive bits and silences the drive
                // sounds.
                dirByte = dirByte and Data.DIR_FORWARD.inv() and Data.DIR_BACK.inv()
                setSpeedStatus(0)
                SoundUtil.stop(R.raw.forward)
                SoundUtil.stop(R.raw.back)
            }

            // Tilt along axis 1 selects turning
            if (event.values[1] > 2) {
                Log.d(TAG, "values[1] > 2.0f 右拐")
                playSound(R.raw.turn)
                // Kotlin's `or` and `and` share one precedence and run left to right, so this is
                // (dirByte or DIR_RIGHT) and not DIR_LEFT.
                dirByte = dirByte or Data.DIR_RIGHT and Data.DIR_LEFT.inv()
            } else if (event.values[1] < -2) {
                Log.d(TAG, "values[1] < -2.0f 左拐")
                playSound(R.raw.turn)
                dirByte = dirByte or Data.DIR_LEFT and Data.DIR_RIGHT.inv()
            } else {
                // Turn dead zone is symmetric, covering -2 to 2 inclusive.
                dirByte = dirByte and Data.DIR_LEFT.inv() and Data.DIR_RIGHT.inv()
                SoundUtil.stop(R.raw.turn)
            }

            // The axes cross over: values[1] drives the steering X position and values[0] drives
            // Y.
            findViewById<ControllerView>(R.id.controllerView).setSteerXPosition(yPos)
            findViewById<ControllerView>(R.id.controllerView).setSteerYPosition(xPos)

            Log.e(TAG, "${mDirByte}<->${dirByte}, ${mLevel}<->${speed}")

            // Sending only on change keeps a steady tilt from restarting the broadcast on every
            // reading. When all bits are cleared, advertising stops instead.
            if (dirByte != mDirByte || speed != mLevel) {
                mDirByte = dirByte
                mLevel = speed
                if (mDirByte == 0) {
                    Util.stopAdvertising()
                } else {
                    startCtrlAdvertising()
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * The no-argument Handler binds to the creating thread's looper, here the main thread, so
     * PairRunnable runs on the UI thread.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ctrl_gravity2)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        mSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)

        findViewById<LinearLayout>(R.id.layPrivacy).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPrivacy).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tvPrivacy).paint.isAntiAlias = true
        findViewById<TextView>(R.id.tvAgreement).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tvAgreement).paint.isAntiAlias = true
        findViewById<TextView>(R.id.tvPrivacy).setOnClickListener {
            PrivacyActivity.startMe(this, 1)
        }

        findViewById<TextView>(R.id.tvAgreement).setOnClickListener {
            PrivacyActivity.startMe(this, 2)
        }

        // The click listener runs after the box toggles, so unchecked here means pairing has just
        // started. PairRunnable re-checks the box after PAIR_DURATION, and re-checking by hand
        // cancels the pending run.
        findViewById<CheckBox>(R.id.boxWifi).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.boxWifi).isChecked) {
                Log.e(TAG, "开始对码")
                mPairRunnable = PairRunnable()
                Util.startAdvertising(this, Data.pair(this))
                mHandler.postDelayed(mPairRunnable, Util.PAIR_DURATION)
            } else {
                mHandler.removeCallbacks(mPairRunnable)
                Util.stopAdvertising()
            }
        }

        findViewById<ControllerView>(R.id.controllerView).setSteer(findViewById<ImageView>(R.id.iv_steer))
        findViewById<ControllerView>(R.id.controllerView).setRecover(true)

        // Returning true consumes every event, so the view sees the full press. The listener is
        // active only between DOWN and UP or CANCEL. Zeroing mDirByte makes the first tilt of the
        // next press count as a change.
        findViewById<TextView>(R.id.tvStartSensor).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                findViewById<TextView>(R.id.tvStartSensor).setBackgroundResource(R.drawable.g_icon_start_pre)
                mSensorManager?.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME)
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<TextView>(R.id.tvStartSensor).setBackgroundResource(R.drawable.g_icon_start)
                mSensorManager?.unregisterListener(mSensorEventListener)
                findViewById<ControllerView>(R.id.controllerView).restorePosition()
                SoundUtil.stop()
                Util.stopAdvertising()
                mDirByte = 0
            }
            true
        }

        findViewById<RadioGroup>(R.id.radioGroup).isEnabled = false
        // Only stored values 0, 2 and 4 have a radio button; any other value leaves the previous
        // selection as it is.
        mLevel = SpUtil.getLevel(this)
        when (mLevel) {
            0 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_0)
            2 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_1)
            4 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_2)
        }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (isFromUser) {
                when (checkedId) {
                    R.id.radio_0 -> mLevel = 0
                    R.id.radio_1 -> mLevel = 2
                    R.id.radio_2 -> mLevel = 4
                }
                SpUtil.setLevel(this, mLevel)
            }
        }

        findViewById<CheckBox>(R.id.boxPlayMusic).isChecked = SpUtil.isSoundEnabled(this)
        // playSound reads the preference on each call, so unchecking both stops current loops and
        // blocks new ones.
        findViewById<CheckBox>(R.id.boxPlayMusic).setOnCheckedChangeListener { buttonView, isChecked ->
            SpUtil.setSoundEnabled(this, isChecked)
            if (!isChecked) {
                SoundUtil.stop()
            }
        }
    }

    /**
     * Persists the level and updates the radio group. mLevel itself changes only in the sensor
     * listener's change check.
     */
    private fun setSpeedStatus(level: Int) {
        SpUtil.setLevel(this, level)
        isFromUser = false
        when (level) {
            0 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_0)
            2 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_1)
            4 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_2)
        }
        isFromUser = true
    }

    /**
     * 开始广播控制指令
     * @param duration 指令的毫秒
     */
    private fun startCtrlAdvertising(duration: Long = 0) {
        if (!findViewById<CheckBox>(R.id.boxWifi).isChecked) {
            return
        }
        val data = Data.ctrl(this, mDirByte, mLevel, 0, 0, 0)
        Util.startAdvertising(this, data, duration, false)
    }

    /**
     * Replaced on each pairing start, so removeCallbacks targets the instance most recently
     * posted.
     */
    private var mPairRunnable = PairRunnable()

    private inner class PairRunnable : Runnable {
        override fun run() {
            Log.e(TAG, "停止对码")
            Util.stopAdvertising()
            // Setting isChecked does not invoke the click listener, so ending the window does not
            // restart pairing; control commands can then be sent.
            findViewById<CheckBox>(R.id.boxWifi)?.isChecked = true
        }
    }

    private fun playSound(resId: Int) {
        if (SpUtil.isSoundEnabled(this)) {
            SoundUtil.playLoop(resId)
        }
    }

    /**
     * Unregisters the listener in case the activity is destroyed while the button is still held.
     */
    override fun onDestroy() {
        super.onDestroy()
        SoundUtil.stop()
        mHandler.removeCallbacks(mPairRunnable)
        mSensorManager?.unregisterListener(mSensorEventListener)
    }
}
