package app.drarorio.bleadvertiseexample.util

import android.content.Context
import android.util.Log
import java.io.IOException

/**
 *  音频流识别的辅助功能
 * */
object FucUtil {

    private const val TAG = "FucUtil"

    /**
     * 读取 assets 下的音频文件
     * @return 文件内容，读取失败时为 null
     * */
    fun readAudioFile(context: Context, filename: String): ByteArray? {
        return try {
            context.assets.open(filename).use { it.readBytes() }
        } catch (e: IOException) {
            Log.e(TAG, "readAudioFile() - $e")
            null
        }
    }

    /**
     * Cuts the first length bytes of buffer into chunks of spsize bytes; the last may be shorter.
     * A spsize below 1 gives no chunks.
     * */
    fun splitBuffer(buffer: ByteArray, length: Int, spsize: Int): ArrayList<ByteArray> {
        val chunks = ArrayList<ByteArray>()
        if (spsize < 1) return chunks
        var start = 0
        while (start < length) {
            val end = minOf(start + spsize, length)
            chunks.add(buffer.copyOfRange(start, end))
            start = end
        }
        return chunks
    }
}
