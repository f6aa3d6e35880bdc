/*
 * Lets the user steer a device by voice: holding the microphone icon runs a SpeechRecognizer, and
 * the recognized text is searched for a gear word and a motion word in Chinese or English.
 * Recognizer callbacks reach mRecognizerListener, printResult joins the partial texts and posts
 * them through mHandler to handleResult, which sets mDirByte, mRock, mPark and mLevel, highlights
 * one button and calls startCtrlAdvertising to send Data.ctrl through Util.startAdvertising. The
 * checkbox separately sends Data.pair for Util.PAIR_DURATION. Recording first passes the
 * permission checks declared by the annotated methods near the end.
 */
package app.drarorio.bleadvertiseexample.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import app.drarorio.bleadvertiseexample.R
import app.drarorio.bleadvertiseexample.util.Data
import app.drarorio.bleadvertiseexample.util.FucUtil
import app.drarorio.bleadvertiseexample.util.JsonParser
import app.drarorio.bleadvertiseexample.util.SoundUtil
import app.drarorio.bleadvertiseexample.util.SpUtil
import app.drarorio.bleadvertiseexample.util.Util

import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.ui.RecognizerDialog

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The annotation makes PermissionsDispatcher supply startRWithPermissionCheck and the two-argument
 * onRequestPermissionsResult that this class calls.
 */
@RuntimePermissions
class CtrlByVoiceActivity : BaseActivity() {


    /**
     * Keyed by the result's sn field, and a LinkedHashMap keeps the first-arrival order, so the
     * joined text follows the spoken order even if a later result replaces an earlier sn.
     */
    private val mIatResults = LinkedHashMap<String, String>()
    private var mIat: SpeechRecognizer? = null // 语音听写对象
    private var mIatDialog: RecognizerDialog? = null
    private var mToast: Toast? = null
    private var ret = 0// 函数调用返回值
    private val mEngineType = SpeechConstant.TYPE_CLOUD


    /**
     * These three values, together with mLevel, are the arguments startCtrlAdvertising passes to
     * Data.ctrl; while mPark is 1 the microphone icon refuses to start recording.
     */
    private var mDirByte = 0
    private var mRock = 0
    private var mPark = 0
    /**
     * Only incremented and printed once per onResult call.
     */
    private var flg = 0

    /**
     * When true, the last result of a session schedules executeStream through message 1.
     */
    private var cyclic = false // 音频流识别是否循环调用

    private var language = "zh_cn" // 识别语言

    private val resultType = "json" // 结果内容数据格式

    /**
     * Only appended to when resultType is "plain"; with "json" the text goes through mIatResults
     * instead.
     */
    private val buffer = StringBuffer()

    /**
     * Results are routed through this handler, so handleResult runs on the handler's thread.
     */
    internal var mHandler: Handler = MyHandler(WeakReference(this))

    /**
     * Created with the no-argument Handler constructor during field initialization, so it uses the
     * looper of the thread that builds the activity; the weak reference means a message that
     * arrives after the activity is collected is simply dropped.
     */
    private class MyHandler(val wr: WeakReference<CtrlByVoiceActivity>) :
        Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val ctrlByVoiceActivity = wr.get()
            ctrlByVoiceActivity?.handleMessage(msg)

        }
    }

    /**
     * removeCallbacks only cancels the exact instance that was posted, so the same field is used
     * both to post and to remove.
     */
    private var mPairRunnable = PairRunnable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ctrl_voice)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        // Pairing starts when the click leaves the box unchecked; PairRunnable later stops it and
        // checks the box again, and startCtrlAdvertising only sends while the box is checked.
        findViewById<CheckBox>(R.id.boxWifi).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.boxWifi).isChecked) {
                Log.e(TAG, "开始对码")
                mPairRunnable = PairRunnable()
                //对码
                Util.startAdvertising(this@CtrlByVoiceActivity, Data.pair(this@CtrlByVoiceActivity))
                // After Util.PAIR_DURATION, PairRunnable stops the pairing broadcast unless a
                // later click removed it first.
                mHandler.postDelayed(mPairRunnable, Util.PAIR_DURATION)
            } else {
                mHandler.removeCallbacks(mPairRunnable)
                Util.stopAdvertising()
            }
        }

        // Stored levels are 0, 2 or 4 and map to the three radio buttons; any other value leaves
        // the group with nothing checked.
        mLevel = SpUtil.getLevel(this)
        when (mLevel) {
            0 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_0)
            2 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_1)
            4 -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.radio_2)
        }
        // Maps the chosen button back to 0, 2 or 4 and saves it, so a level chosen here or by
        // voice in handleResult is restored on the next launch.
        findViewById<RadioGroup>(R.id.radioGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                mLevel = when (checkedId) {
                    R.id.radio_0 -> 0
                    R.id.radio_1 -> 2
                    R.id.radio_2 -> 4
                    else -> 0
                }
                SpUtil.setLevel(this, mLevel)
            }
        // The add order must match the CMD_ constants and the pairs in mImageIds, because
        // updateImage pairs list position i with icons i*2 and i*2+1.
        mTextViews.add(findViewById(R.id.ivForward))
        mTextViews.add(findViewById(R.id.ivReverse))
        mTextViews.add(findViewById(R.id.ivRock))
        mTextViews.add(findViewById(R.id.ivTurnLeft))
        mTextViews.add(findViewById(R.id.ivTurnRight))
        mTextViews.add(findViewById(R.id.ivStop))
        // Toggles park: the first tap highlights the stop icon through updateImage, and the second
        // restores only that icon and clears mPark, re-enabling voice input; each tap sends the
        // new state.
        findViewById<TextView>(R.id.ivStop).setOnClickListener {
            if(mPark==0) {
                updateImage(CMD_PARK)
                mPark = 1
            }else {
                findViewById<TextView>(R.id.ivStop).setBackgroundResource(R.drawable.v_icon_stop)
                mPark = 0
            }
            startCtrlAdvertising()
        }

        // 初始化识别对象
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener)
        // 初始化听写Dialog,如果只使用有UI听写功能,无需创建SpeechRecognizer
        mIatDialog = RecognizerDialog(this, mInitListener)
        // One Toast is reused by showTip, so a new tip replaces the old text instead of queueing
        // more toasts.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT)
        // Push-to-talk: pressing starts a session through the permission check, and releasing or
        // cancelling stops listening so the recognizer finishes and returns its results.
        findViewById<ImageView>(R.id.iv_voice).setOnTouchListener { _, event ->

            if (event.action == MotionEvent.ACTION_DOWN) {
                if (mPark == 1) {
                    Log.e(TAG, "刹车状态，不能操作");
                } else {
                    findViewById<ImageView>(R.id.iv_voice).setImageResource(R.mipmap.icon_voice_press)
                    startRecordAudio()
                }
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                findViewById<ImageView>(R.id.iv_voice).setImageResource(R.mipmap.icon_voice)
                mIat?.stopListening()
            }

            // Returning true consumes ACTION_DOWN, which is what lets this listener receive the
            // matching ACTION_UP or ACTION_CANCEL.
            return@setOnTouchListener true;
        }
    }

    /**
     * Holds 0, 2 or 4; handleResult sets it to the matched row index times two.
     */
    private var mLevel = 0

    /**
     * Runs only once both permissions are granted; it clears the results of the previous session
     * so handleResult never sees text from an earlier utterance.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun startR() {
        // 清空参数
        buffer.setLength(0)
        mIatResults.clear()
        // 设置参数
        setParam()
        // 开始听写
        ret = mIat!!.startListening(mRecognizerListener)
        // A non-success code only shows a tip; nothing is retried.
        if (ret != ErrorCode.SUCCESS) {
            showTip("error: $ret")
        } else {
            Log.i(TAG, "startListening success!!!!!!!!!!!!!!!")
            showTip(getString(R.string.please_speech))
        }
    }

    /**
     * Callbacks from mIat during a session; only onResult feeds the command path, and the other
     * callbacks show tips or log.
     */
    private val mRecognizerListener: RecognizerListener = object : RecognizerListener {
        override fun onBeginOfSpeech() {
            showTip(getString(R.string.please_speech))
        }

        override fun onError(error: SpeechError) {
            Log.e(TAG, "onError() - " + error.getPlainDescription(true))
            showTip(error.getPlainDescription(true))
        }

        override fun onEndOfSpeech() {
            showTip(getString(R.string.speech_over))
        }

        // Called once for each partial result, so handleResult can run several times in one
        // utterance, each time on the whole text joined so far.
        override fun onResult(results: RecognizerResult, isLast: Boolean) {
            Log.d(TAG, results.resultString)
            println(flg++)
            if (resultType == "json") {
                printResult(results)
            } else if (resultType == "plain") {
                buffer.append(results.resultString)
                Log.i(TAG, "onResult() - " + buffer)
            }
            // Message 1 is delayed 100 ms and leads to executeStream through handleMessage.
            if (cyclic and isLast) {
                // 最后的结果
                val message = Message.obtain()
                message.what = 1
                mHandler.sendMessageDelayed(message, 100)
            }
        }

        override fun onVolumeChanged(volume: Int, data: ByteArray) {
            Log.d(TAG, "返回音频数据：" + data.size)
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
        }
    }

    /**
     * Parses the spoken text from the JSON, stores it under its sn, and sends the joined text of
     * all stored pieces as message 2; a JSON error is printed and nothing is sent.
     */
    private fun printResult(results: RecognizerResult) {
        val text = JsonParser.parseIatResult(results.resultString)
        // 读取json结果中的sn字段
        try {
            val resultJson = JSONObject(results.resultString)
            val sn = resultJson.optString("sn")

            mIatResults.put(sn, text)
            val resultBuffer = StringBuffer()
            for (key in mIatResults.keys) {
                resultBuffer.append(mIatResults[key])
            }
            Log.i(TAG, "printResult() - " + resultBuffer.toString())
            // For example, pieces "左转" then "二挡" send "左转二挡", so handleResult sets level 2 and a
            // left turn.
            val msg = mHandler.obtainMessage(2, resultBuffer.toString())
            msg.sendToTarget()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    /**
     * 初始化监听器。
     */
    private val mInitListener = InitListener { code ->
        Log.d(TAG, "SpeechRecognizer init() code = $code")
        // Only a failure is shown to the user; success is logged only.
        if (code != ErrorCode.SUCCESS) {
            showTip("初始化失败，错误码：$code,请点击网址https://www.xfyun.cn/document/error-code查询解决方案")
        }
    }

    /**
     * Does nothing if the Toast has not been created yet.
     */
    private fun showTip(str: String) {
        if (mToast != null) mToast!!.setText(str)
        if (mToast != null) mToast!!.show()
    }

    /**
     * 参数设置
     */
    private fun setParam() {
        // 清空参数
        mIat?.setParameter(SpeechConstant.PARAMS, null)

        // 设置听写引擎
        mIat?.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType)
        // 设置返回结果格式
        mIat?.setParameter(SpeechConstant.RESULT_TYPE, resultType)
        // For "zh_cn" the Mandarin accent is set as well; any other language only sets LANGUAGE.
        if (language == "zh_cn") {
            Log.e(TAG, "language:$language")
            // 设置语言
            mIat?.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
            // 设置语言区域
            mIat?.setParameter(SpeechConstant.ACCENT, "mandarin")
        } else {
            mIat?.setParameter(SpeechConstant.LANGUAGE, language)
        }
        Log.e(TAG, "last language:" + mIat?.getParameter(SpeechConstant.LANGUAGE))

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat?.setParameter(SpeechConstant.VAD_BOS, "4000")

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat?.setParameter(SpeechConstant.VAD_EOS, "1000")

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat?.setParameter(SpeechConstant.ASR_PTT, "1")

        // The session's audio is written as a wav file on external storage, which is why
        // WRITE_EXTERNAL_STORAGE is requested with RECORD_AUDIO.
        mIat?.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        mIat?.setParameter(
            SpeechConstant.ASR_AUDIO_PATH,
            Environment.getExternalStorageDirectory().toString() + "/msc/iat.wav"
        )
    }

    /**
     * Removing the pairing runnable stops it from touching the checkbox after the activity is
     * gone; the recognizer is cancelled before it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(mPairRunnable)
        if (mIat != null) {
            // 退出时释放连接
            mIat!!.cancel()
            mIat!!.destroy()
        }
    }

    /*
     * 音频流识别
     */
    private fun executeStream() {
        // Recognizes the bundled file "iattest.wav" instead of the microphone: AUDIO_SOURCE "-1"
        // is set after setParam, because setParam clears all parameters first.
        buffer.setLength(0)
        mIatResults.clear()
        // 设置参数
        setParam()

        //加载待听写音频
        mIat!!.setParameter(SpeechConstant.AUDIO_SOURCE, "-1")
        ret = mIat!!.startListening(mRecognizerListener)
        if (ret != ErrorCode.SUCCESS) {
            showTip("识别失败,错误码：$ret,请点击网址https://www.xfyun.cn/document/error-code查询解决方案")
        } else {
            val audiodata = FucUtil.readAudioFile(this, "iattest.wav")
            if (null != audiodata) {
                showTip("开始音频流识别")
                // 按三分之一长度分段写入音频数据
                val subBytes = FucUtil.splitBuffer(audiodata, audiodata.size, audiodata.size / 3)
                for (i in subBytes.indices) {
                    mIat?.writeAudio(subBytes[i], 0, subBytes[i].size)
                    try {
                        // Waits about a second after each piece on the handler's thread before
                        // writing the next one and finally calling stopListening.
                        Thread.sleep(1000)
                    } catch (e: Exception) {
                    }
                }
                mIat?.stopListening()
            } else {
                // If the file cannot be read, the session already started is cancelled so no
                // result arrives.
                mIat?.cancel()
                showTip("读取音频流失败")
            }
        }
    }

    /**
     * Ends a pairing broadcast and checks the box again.
     */
    private inner class PairRunnable : Runnable {
        override fun run() {
            Log.e(TAG, "停止对码");
            Util.stopAdvertising()
            findViewById<CheckBox>(R.id.boxWifi)?.isChecked = true;
        }
    }

    /**
     * Message 1 runs stream recognition and message 2 carries the joined recognized text.
     */
    fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            executeStream()
        }
        if (msg.what == 2) {
            handleResult(msg.obj.toString())
        }
    }

    private fun handleResult(result: String) {

        Log.e(TAG, "handleResult() - $result")
        var isSuccess = false
        // Rows are scanned in order and the labelled break stops at the first spelling found, so
        // with two gear words in the text the lower gear wins; with no match mLevel keeps its
        // value.
        outer@ for (i in 0..ZH_LEVEL_ARR.size - 1) {
            for (c in ZH_LEVEL_ARR.get(i)) {
                if (result.contains(c)) {
                    Log.e(TAG, "挡位匹配上啦：" + c + " i=" + i);
                    // For example, "二档" matches in row 1, which gives mLevel 2 and checks radio_1.
                    mLevel = i * 2
                    findViewById<RadioGroup>(R.id.radioGroup).check(
                        when (mLevel) {
                            0 -> R.id.radio_0
                            2 -> R.id.radio_1
                            4 -> R.id.radio_2
                            else -> R.id.radio_0
                        }
                    )
                    break@outer
                }
            }
        }

        when {
            // Only the first matching branch runs, so Chinese words are checked before English
            // and, for example, "turn left then stop" gives a left turn, not a stop.
            result.contains(ZH_CMD_FORWARD) -> {
                mDirByte = Data.DIR_FORWARD
                mRock = 0
                isSuccess = true
                updateImage(CMD_FORWARD)
            }
            result.contains(ZH_CMD_BACK) -> {
                mDirByte = Data.DIR_BACK
                mRock = 0
                isSuccess = true
                updateImage(CMD_BACK)
            }
            result.contains(ZH_CMD_TURN_LEFT) -> {
                mDirByte = Data.DIR_LEFT
                mRock = 0
                isSuccess = true
                updateImage(CMD_TURN_LEFT)
            }
            result.contains(ZH_CMD_TURN_RIGHT) -> {
                mDirByte = Data.DIR_RIGHT
                mRock = 0
                isSuccess = true
                updateImage(CMD_TURN_RIGHT)
            }
            result.contains(ZH_CMD_ROCK) -> {
                mDirByte = 0
                mRock = 1
                isSuccess = true
                updateImage(CMD_ROCK)
            }
            // Park clears direction and swing; only the stop button puts mPark back to 0.
            result.contains(ZH_CMD_PARK) -> {
                mDirByte = 0
                mRock = 0
                mPark = 1
                isSuccess = true
                updateImage(CMD_PARK)
            }

            // The second argument makes the English checks ignore case, so "Drive" and "DRIVE"
            // both match.
            result.contains(EN_CMD_FORWARD, true) -> {
                mDirByte = Data.DIR_FORWARD
                mRock = 0
                isSuccess = true
                updateImage(CMD_FORWARD)
            }
            result.contains(EN_CMD_BACK, true) -> {
                mDirByte = Data.DIR_BACK
                mRock = 0
                isSuccess = true
                updateImage(CMD_BACK)
            }
            result.contains(EN_CMD_TURN_LEFT, true) -> {
                mDirByte = Data.DIR_LEFT
                mRock = 0
                isSuccess = true
                updateImage(CMD_TURN_LEFT)
            }
            result.contains(EN_CMD_TURN_RIGHT, true) -> {
                mDirByte = Data.DIR_RIGHT
                mRock = 0
                isSuccess = true
                updateImage(CMD_TURN_RIGHT)
            }
            result.contains(EN_CMD_ROCK,true) -> {
                mDirByte = 0
                mRock = 1
                isSuccess = true
                updateImage(CMD_ROCK)
            }
            result.contains(EN_CMD_PARK,true) -> {
                mDirByte = 0
                mRock = 0
                mPark = 1
                isSuccess = true
                updateImage(CMD_PARK)
            }
        }
        // A gear word alone does not count: without a motion word any running broadcast is
        // stopped.
        if (isSuccess) {
            startCtrlAdvertising()
        } else {
            Util.stopAdvertising()
        }
    }

    /**
     * Filled in onCreate with the six command buttons, ordered by the CMD_ values.
     */
    private val mTextViews = ArrayList<TextView>()
    /**
     * Pairs of (normal, pressed) icons in the same order as mTextViews.
     */
    private val mImageIds = intArrayOf(
        R.drawable.v_icon_go, R.drawable.v_icon_go_pre,
        R.drawable.v_icon_back, R.drawable.v_icon_back_pre,
        R.drawable.v_icon_swing, R.drawable.v_icon_swing_pre,
        R.drawable.v_icon_left, R.drawable.v_icon_left_pre,
        R.drawable.v_icon_right, R.drawable.v_icon_right_pre,
        R.drawable.v_icon_stop, R.drawable.v_icon_stop_red
    )

    /**
     * Gives every button its normal icon except the one at position cmd, which gets its pressed
     * icon; for CMD_ROCK (2) the swing button gets mImageIds[5].
     */
    private fun updateImage(cmd: Int) {
        for (i in 0..mTextViews.size - 1) {
            val textView: TextView = mTextViews.get(i)
            var imageId = mImageIds.get(i * 2)
            if (i == cmd) {
                imageId = mImageIds.get(i * 2 + 1)
            }
            textView.setBackgroundResource(imageId)
        }
        // Park also plays a sound.
        if (cmd == CMD_PARK) {
            SoundUtil.play(R.raw.shache)
        }
    }

    /**
     * Sends nothing while the checkbox is unchecked; the default duration 0 is passed on to
     * Util.startAdvertising unchanged.
     */
    private fun startCtrlAdvertising(duration: Long = 0) {
        if (!findViewById<CheckBox>(R.id.boxWifi).isChecked) {
            return
        }

        Util.startAdvertising(
            this@CtrlByVoiceActivity,
            Data.ctrl(this@CtrlByVoiceActivity, mDirByte, mLevel, mRock, mPark, 0), duration
        )
    }

    /**
     * Goes through the permission check and ends in startR once RECORD_AUDIO and
     * WRITE_EXTERNAL_STORAGE are both granted.
     */
    private fun startRecordAudio() {
        startRWithPermissionCheck()
    }

    /**
     * The two-argument call routes the result to startR, onDenied or onNeverAskAgain.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The request is left waiting until the user chooses proceed or deny in the dialog.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForRecordAudio(request: PermissionRequest) {
        showRationaleDialog(R.string.request_record_audio_msg, request)
    }

    /**
     * Both denial cases show the same dialog that offers the app's settings page.
     */
    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onDenied() {
        showRequestDialog()
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverAskAgain() {
        showRequestDialog()
    }

    /**
     * The dialog cannot be cancelled, so the request always ends in either proceed or cancel.
     */
    private fun showRationaleDialog(messageResId: Int, request: PermissionRequest) {
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.proceed) { dialog, which -> request.proceed() }
            .setNegativeButton(R.string.deny) { dialog, which -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    /**
     * Proceed opens this app's details page in system settings; deny only closes the dialog.
     */
    private fun showRequestDialog() {
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.proceed) { dialog, which ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)

            }
            .setNegativeButton(R.string.deny) { dialog, which ->

            }
            .setCancelable(false)
            .setMessage(R.string.request_record_audio_msg)
            .show()
    }


    companion object {

        /**
         * Matched as substrings without regard to case, and only after all the Chinese words have
         * failed.
         */
        private const val EN_CMD_FORWARD = "drive"
        private const val EN_CMD_BACK = "reverse"
        private const val EN_CMD_TURN_LEFT = "turn left"
        private const val EN_CMD_TURN_RIGHT = "turn right"
        private const val EN_CMD_ROCK = "swing"
        private const val EN_CMD_PARK = "stop"

        /**
         * Matched as exact substrings, in the order of the branches in handleResult.
         */
        private const val ZH_CMD_FORWARD = "前进"
        private const val ZH_CMD_BACK = "后退"
        private const val ZH_CMD_TURN_LEFT = "左转"
        private const val ZH_CMD_TURN_RIGHT = "右转"
        private const val ZH_CMD_ROCK = "摇摆"
        private const val ZH_CMD_PARK = "停止"

        /**
         * Each row lists the spellings accepted for one gear, with Chinese or Arabic numerals; row
         * index i becomes level i*2.
         */
        private val ZH_LEVEL_ARR = arrayOf(
            listOf("一挡", "一档", "一等", "1挡", "1档", "1等"),
            listOf("二挡", "二档", "二等", "2挡", "2档", "2等"),
            listOf("三挡", "三档", "三等", "3挡", "3档", "3等")
        )
        /**
         * Each value is a position in mTextViews and a pair index in mImageIds; changing the
         * numbers or the add order in onCreate must be done in all three places together.
         */
        private const val CMD_FORWARD = 0
        private const val CMD_BACK = 1
        private const val CMD_ROCK = 2
        private const val CMD_TURN_LEFT = 3
        private const val CMD_TURN_RIGHT = 4
        private const val CMD_PARK = 5
    }
}
