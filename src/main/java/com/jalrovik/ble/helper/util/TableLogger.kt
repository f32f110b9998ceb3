/*
 * Renders byte frames and arbitrary rows as fixed-width text tables in Logcat. btTableLog checks
 * the frame's leading byte, length field and size, splits it into header fields, payload and
 * trailing CRC, and feeds two rows into a TableBuilder. The builder holds the headers and the rows
 * added in call order, computes column widths only when log is called, and hands the whole table
 * to logMessage as one string. Call createTable, then addRow, then log.
 */
package com.jalrovik.ble.helper.util

import android.util.Log
import com.blankj.utilcode.util.LogUtils

/**
 * 用于在日志中显示结构化表格数据的工具类
 */
object TableLogger {
    private val nextStr ="\n"

    /**
     * 创建一个新的表格日志记录器
     * @param headers 表格的列标题
     * @return TableBuilder 用于构建表格的对象
     */
    fun createTable(vararg headers: String): TableBuilder {
        // The number of headers fixes the column count used for widths, padding and borders.
        return TableBuilder(headers.toList())
    }

    fun btTableLog(level: Int,title:String, data: ByteArray) {
        // Returns before any parsing when LogUtils logging is switched off.
        if (!LogUtils.getConfig().isLogSwitch) return
        try {
            // 检查数据是否足够解析
            if (data.size < 13 || data[0] != 0xAA.toByte()) {
                // 如果数据格式不正确或长度不足，使用普通格式输出
                LogUtils.d("" + title + "$nextStr" + data.printHex())
                // A frame shorter than 13 bytes, or with a different first byte, is logged as a
                // titled hex dump instead of a table.
                return
            }

            // Bytes 9 and 10 hold the total frame length, and 13 of those bytes are overhead (11
            // header bytes plus 2 CRC bytes). For example, a 20-byte array whose length field
            // reads 20 gives a 7-byte payload at offsets 11 to 17 and CRC at 18 to 19, and 11 + 7
            // <= 18 passes.
            val lenFieldValue = data.copyOfRange(9, 11).to2Int()
            val payloadLength = lenFieldValue - 13
            // 长度字段必须与实际数据长度一致，且负载不能越过 CRC
            val hasValidPayload = lenFieldValue == data.size && payloadLength>=0 && 11+payloadLength<=data.size-2

            // 安全地提取各个字段
            val type = "data"
            val sof = data[0].toHex()  //AA
            val ver = data[1].toHex()
            val flag = data[2].toHex()
            val seq = data.copyOfRange(3,5).printHex("  ")
            val src = data[5].toHex()
            val dst = data[6].toHex()
            val opcode = data.copyOfRange(7,9).printHex("  ")
            val len = data.copyOfRange(9,11).printHex("  ")
            // If the length field disagrees with the array size, the payload and its index cells
            // stay empty but the table is still printed.
            val payload = if (hasValidPayload) {
                data.copyOfRange(11, 11+payloadLength).printHex("  ")
            } else {
                ""
            }

            // Lists each payload byte's absolute offset as three digits, e.g. 011 012 … 017.
            val payloadIndex =if (hasValidPayload){
                (11 until (11+payloadLength)).joinToString(" ") { String.format("%03d", it) }
            }else{
                ""
            }

            // The CRC is taken from the last two bytes whatever the length field says; the size
            // check above guarantees at least 13 bytes.
            val crc = data.copyOfRange(data.size-2,data.size).printHex("  ")

            // 使用createTable方法构建表格
            createTable("type","sof","ver","flag","seq","src","dst","opcode","len","payload","crc")
                .addRow(type, sof, ver, flag,seq,src,dst,opcode,len, payload,crc)
                .addRow("index","000","001","002","003 004","005","006","007 008","009 010", payloadIndex, (data.size-2 until data.size).joinToString(" ") { String.format("%03d", it) })
                .log(level,title)

        } catch (e: Exception) {
            // 解析过程中出现异常时打印异常堆栈
            LogUtils.e(e)
        }
    }


    /**
     * 用于构建表格的类
     */
    class TableBuilder(private val headers: List<String>) {
        /**
         * Rows are not checked against the header count when added.
         */
        private val rows = mutableListOf<List<String>>()

        /**
         * 添加一行数据
         * @param values 行数据值
         * @return TableBuilder 用于链式调用
         */
        fun addRow(vararg values: String): TableBuilder {
            rows.add(values.toList())
            return this
        }

        /**
         * 记录格式化的表格
         * @param level 日志级别
         * @param title 表格标题
         */
        fun log(level: Int = LogUtils.D, title: String) {
            // Without headers there are no columns, so nothing is logged.
            if (headers.isEmpty()) return

            // 计算每列的最大宽度
            val columnWidths = IntArray(headers.size) { 0 }

            // 考虑标题宽度
            headers.forEachIndexed { index, header ->
                columnWidths[index] = header.length
            }

            // 考虑行数据宽度
            rows.forEach { row ->
                row.forEachIndexed { index, value ->
                    if (index < columnWidths.size) {
                        // Cells past the last header do not widen any column. Example: header
                        // "payload" is 7 wide, but the cell "011 012 013" makes that column 11
                        // wide.
                        columnWidths[index] = maxOf(columnWidths[index], value.length)
                    }
                }
            }

            // 构建表格边框
            val border = buildString {
                // Each column segment is its width plus 2 dashes, one for each space of cell
                // padding.
                append("+")
                for (width in columnWidths) {
                    append("-".repeat(width + 2))
                    append("+")
                }
                append(nextStr)
            }

            // 构建标题行
            val headerRow = buildString {
                append("|")
                headers.forEachIndexed { index, header ->
                    append(" ")
                    append(header.padEnd(columnWidths[index]))
                    append(" |")
                }
                append(nextStr)
            }

            // 构建数据行
            val dataRows = buildString {
                rows.forEach { row ->
                    append("|")
                    row.forEachIndexed { index, value ->
                        append(" ")
                        append(value.padEnd(columnWidths[index]))
                        append(" |")
                    }
                    append(nextStr)
                }
            }

            // 记录表格
            logMessage(level, "$title$nextStr$headerRow$border$dataRows")
        }


        /**
         * Maps the LogUtils level constants onto android.util.Log calls with the global tag, and
         * an unknown level falls back to debug.
         */
        private fun logMessage(level: Int, logMessage: String) {
            when (level) {
                LogUtils.V -> Log.v(LogUtils.getConfig().getGlobalTag(), logMessage)
                LogUtils.D -> Log.d(LogUtils.getConfig().getGlobalTag(), logMessage)
                LogUtils.I -> Log.i(LogUtils.getConfig().getGlobalTag(), logMessage)
                LogUtils.W -> Log.w(LogUtils.getConfig().getGlobalTag(), logMessage)
                LogUtils.E -> Log.e(LogUtils.getConfig().getGlobalTag(), logMessage)
                else -> Log.d(LogUtils.getConfig().getGlobalTag(), logMessage)
            }
        }

    }
}
