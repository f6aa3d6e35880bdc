package app.drarorio.bleadvertiseexample.util

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 *  解析语音听写结果
 * */
object JsonParser {

    private const val TAG = "JsonParser"

    /**
     * The text of one dictation result: "ws" holds the words, each with its candidates in "cw";
     * the first candidate's "w" of every word is joined in order. A result that is not such JSON
     * gives what could be read before the fault, at least "".
     */
    fun parseIatResult(json: String): String {
        val text = StringBuilder()
        try {
            val words = JSONObject(json).getJSONArray("ws")
            for (i in 0 until words.length()) {
                text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parseIatResult() - $e")
        }
        return text.toString()
    }
}
