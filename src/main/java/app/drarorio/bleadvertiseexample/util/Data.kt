/*
 * Builds the 7-byte command packets that the app advertises over BLE: ctrl packs direction, level,
 * gyroscope, parking and an extra command into a remote-control packet, and pair builds a pairing
 * packet. Both place the 3-byte phone ID from Util.readID at bytes 2, 3 and 6.
 */
package app.drarorio.bleadvertiseexample.util

import android.content.Context
import android.util.Log

/**
 *  产品相关指令数据
 **/
object Data {

    private const val TAG = "Data"

    /**
     * Each direction is a single bit, so directions can be combined with or.
     */
    const val DIR_FORWARD = 1
    const val DIR_BACK = 2
    const val DIR_RIGHT = 4
    const val DIR_LEFT = 8

    const val NEC_NONE = 0          // 关闭所有
    const val NEC_POWER_LIGHT = 94        // 警示灯
    const val NEC_POWER_HORN = 22       // 喇叭
    const val NEC_POWER_NEXT = 67       // 自动
    const val NEC_POWER_OFF = 21        // 关机
    const val NEC_POWER_ON = 68         // 开机

    /**
     *  生成遥控数据
     * @param dir 方向。参考 Data.dir系列值或以倾斜角度决定
     * @param level 等级。1~15
     * @param rock 陀螺仪。0：关闭，1：开启
     * @param park 驻车。0：开启，1：关闭
     * @param nec 附加指令。参考 Data.NEC系列值，NEC_NONE 表示无
     * */
    fun ctrl(context: Context, dir: Int, level: Int, rock: Int, park: Int, nec: Int = 0): ByteArray {
        val id = Util.readID(context)
        // Level fills the high nibble and the direction bits fill the low nibble; level 3 with
        // DIR_FORWARD or DIR_RIGHT (5) gives 0x35.
        val BYTE2 = (level shl 4) + dir
        // Park is bit 7, rock is bit 6, and bit 3 is set whenever nec is not NEC_NONE.
        val BYTE6 = (park shl 7) + (rock shl 6) + ((if (nec == NEC_NONE) 0 else 1) shl 3)
        val result = byteArrayOf(0x11, BYTE2.toByte(), id[0], id[1], nec.toByte(), BYTE6.toByte(), id[2])
        Log.i(TAG, "ctrl() - [${Util.arr2Hex(result)}] BYTE2 ${Util.byte2Binary(BYTE2)}  BYTE_6 ${Util.byte2Binary(BYTE6)}")
        return result
    }

    /**
     * 对频广播包数据
     * */
    fun pair(context: Context): ByteArray {
        val id = Util.readID(context)
        val result = ByteArray(7).also {
            it[0] = 0x22
            it[2] = id[0]
            it[3] = id[1]
            it[6] = id[2]
        }
        Log.i(TAG, "pair() - [${Util.arr2Hex(result)}]")
        return result
    }
}
