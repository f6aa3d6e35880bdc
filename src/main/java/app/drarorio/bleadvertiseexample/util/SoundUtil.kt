/*
 * Plays short sounds from every raw resource through one shared SoundPool. The companion keeps a
 * single instance. init must run first, because play, playLoop and stop do nothing until it has.
 * release frees the pool and clears the instance so that init can build a new one. Three sparse
 * arrays, keyed by raw resource ID, hold the loaded sample ID, the latest stream ID and whether
 * that sound is marked as playing.
 */
package app.drarorio.bleadvertiseexample.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import app.drarorio.bleadvertiseexample.R

/**
 *  提供播放处理功能
 * */
class SoundUtil private constructor(context: Context) {

    private val mSoundIDArray = SparseIntArray()
    private val mStreamIDArray = SparseIntArray()
    private val mPlayingArray = SparseBooleanArray()
    private val mSoundPool: SoundPool

    init {
        val builder = SoundPool.Builder()
        // At most 10 streams play at the same time.
        builder.setMaxStreams(10)
        val attributeBuilder = AudioAttributes.Builder()
        attributeBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        builder.setAudioAttributes(attributeBuilder.build())
        mSoundPool = builder.build()
        mSoundPool.setOnLoadCompleteListener { _, sampleId, status ->
            Log.i("SoundUtil", "onLoadComplete() - sampleId=$sampleId, status=$status")
        }
        loadSounds(context)
    }

    private fun loadSounds(context: Context) {
        // Each field of R.raw is a static int holding a resource ID, so reflection loads every raw
        // file without listing them; getInt ignores its receiver for static fields.
        val fields = R.raw::class.java.declaredFields
        for (i in fields.indices) {
            val soundName = fields[i].name
            val soundID = fields[i].getInt(R.raw::class)
            Log.i("SoundUtil", "loadSounds() - ${soundName}")
            val loadID = mSoundPool.load(context, soundID, 1)
            mSoundIDArray.put(soundID, loadID)
        }
    }

    /**
     * @param loop 指定是否循环。-1循环播放，0单次播放
     * */
    private fun play(resID: Int, loop: Int) {
        // Only looped sounds are guarded, so repeated playLoop calls do not stack endless streams;
        // one-shot sounds can overlap.
        if (loop == -1 && mPlayingArray.indexOfKey(resID) >= 0 && mPlayingArray[resID]) {
            // 已经在循环播放
            return
        }

        mPlayingArray.put(resID, true)
        // soundPool.play(int soundID,float leftVolume,float rightVolume,int priority,int loop,float rate)
        val playID = mSoundPool.play(mSoundIDArray.get(resID), 1F, 1F, 1, loop, 1F)
        // Only the latest stream per resource is kept, so stop(resID) halts just that one.
        mStreamIDArray.put(resID, playID)
    }

    private fun stop(resID: Int) {
        if (mSoundIDArray.indexOfKey(resID) >= 0) {
            mSoundPool.stop(mStreamIDArray.get(resID))
            mPlayingArray.put(resID, false)
        }
    }

    private fun stop() {
        for (i in 0 until mStreamIDArray.size()) {
            mSoundPool.stop(mStreamIDArray[mStreamIDArray.keyAt(i)])
        }
        // Stream IDs stay after stopping. Only the playing marks are cleared, which lets playLoop
        // start those sounds again.
        mPlayingArray.clear()
    }

    private fun release() {
        stop()
        mSoundPool.release()
    }

    companion object {
        private var instance: SoundUtil? = null

        fun init(context: Context) {
            if (instance == null) {
                instance = SoundUtil(context)
            }
        }

        fun play(resID: Int) {
            instance?.play(resID, 0)
        }

        fun playLoop(resID: Int) {
            instance?.play(resID, -1)
        }

        fun stop(resID: Int) {
            instance?.stop(resID)
        }

        fun stop() {
            instance?.stop()
        }

        fun release() {
            instance?.release()
            instance = null
        }
    }
}
