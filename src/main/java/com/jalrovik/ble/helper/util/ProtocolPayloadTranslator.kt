/*
 * Turns raw frames and payloads from the device protocol into readable text for logs or display.
 * translateFrame checks the frame header, declared length and flags, then hands the unencrypted
 * payload and command code to translate. translate splits the payload into length-prefixed fields
 * with parseLv and picks a per-command layout. Most layouts are lists of FieldSpec that
 * describeBySpecs matches to fields by position. A few commands use hand-written walkers for
 * repeated groups, such as config pairs, impedance channels and timed-therapy plans. Every path
 * returns a string and never throws on short or odd field lists: unmatched fields fall back to
 * generic hex, number and text output.
 */
package com.jalrovik.ble.helper.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless singleton, so its functions can be called from any thread; each call builds its own
 * SimpleDateFormat instead of sharing one.
 */
object ProtocolPayloadTranslator {
    /**
     * 11 bytes before the payload plus 2 trailing bytes, so a 13-byte frame carries an empty
     * payload.
     */
    private const val MIN_FRAME_SIZE = 13
    private const val PAYLOAD_START = 11
    /**
     * Bit 0 of the flags byte at offset 2.
     */
    private const val FLAG_ENC = 0x01

    // Frame layout: header 0xAA, flags at 2, command at 7..8, total length at 9..10, payload from 11, 2 trailing bytes.
    fun translateFrame(data: ByteArray): String {
        // Too-short input or a wrong first byte yields an empty string rather than an error, so
        // callers can treat "" as "not a frame".
        if (data.size < MIN_FRAME_SIZE || data[0] != 0xAA.toByte()) return ""
        val length = leU16(data, 9)
        // The little-endian length at offsets 9..10 must equal the array size exactly; padded or
        // truncated buffers are rejected.
        if (length != data.size || length < MIN_FRAME_SIZE) return ""
        val flags = uInt(data[2])
        val cmdCode = leU16(data, 7)
        // Payload is everything between the 11-byte prefix and the 2 trailing bytes, e.g. a
        // 20-byte frame gives payloadLen 7 and payloadEnd 18.
        val payloadLen = length - MIN_FRAME_SIZE
        val payloadEnd = PAYLOAD_START + payloadLen
        if (payloadEnd > data.size - 2) return ""
        // When bit 0 is set, the payload is not parsed at all and a fixed notice is returned,
        // since its fields cannot be read before decryption.
        if ((flags and FLAG_ENC) == FLAG_ENC) return "加密帧，payload为Ciphertext+GCM Tag，需解密后翻译"
        return translate(cmdCode, data.copyOfRange(PAYLOAD_START, payloadEnd))
    }

    fun translate(cmd: Int, payload: ByteArray): String {
        // An empty payload and an empty field list both produce the same no-payload text.
        if (payload.isEmpty()) return "无Payload"
        val parsed = parseLv(payload)
        // On a parse error, the fields read before the bad length byte are discarded and the whole
        // payload is shown as hex next to the error text.
        parsed.error?.let { return "LV解析失败:$it; raw=${payload.printHex()}" }
        val fields = parsed.fields
        if (fields.isEmpty()) return "无Payload"
        // Requests and responses share a command code, so several branches below tell them apart
        // by field count or length rather than by direction.
        return when (cmd) {
            0x0001 -> handshake(fields)
            0x0003 -> legacyAuth(fields)
            0x0011 -> readDeviceConfig(fields)
            0x0012 -> reservedOr(fields, listOf(u16("电池电压", "mV") { formatDecimal(it, 1000) + "V(raw=$it)" }))
            0x0013 -> configPairs(fields, "写入配置")
            0x0014 -> reservedOr(fields, listOf(u8("刺激状态") { stimulationState(it) }, u8("程序组编号")))
            0x0015, 0x0016 -> reservedOr(fields, electrodeInfoSpecs())
            // A single field is read as a request naming only the group; anything longer is
            // decoded as a full group layout.
            0x0020 -> if (fields.size == 1) describeBySpecs(fields, listOf(u8("刺激组编号"))) else stimGroup(fields)
            0x0021 -> stimGroup(fields)
            0x0022 -> describeBySpecs(fields, normalStimSpecs())
            0x0023 -> describeBySpecs(fields, burstStimSpecs())
            0x0024 -> describeBySpecs(fields, highFrequencyStimSpecs())
            0x0026 -> realtimeAdjust(fields)
            0x0027 -> describeBySpecs(fields, listOf(u8("刺激组编号")))
            0x0030 -> describeBySpecs(fields, listOf(u8("程序组编号")))
            0x0032 -> describeBySpecs(fields, listOf(u8("停止方式") { stopMode(it) }))
            0x0036 -> describeBySpecs(fields, safetyAlertSpecs())
            0x0040 -> impedance(fields)
            0x0042 -> groupImpedance(fields)
            0x0050 -> describeBySpecs(fields, enterOtaSpecs())
            0x0051 -> describeBySpecs(fields, listOf(u16("分包序号"), bytes("分包数据")))
            0x0052 -> reserved(fields)
            0x0054 -> generic(fields)
            0x0063 -> describeBySpecs(fields, listOf(u16("起始索引"), u8("读取数量"), reservedSpec()))
            0x0065 -> describeBySpecs(fields, signalAcquisitionSpecs())
            0x0066 -> generic(fields)
            0x0067 -> describeBySpecs(fields, listOf(u8("停止通道") {
                when (it) {
                    0L -> "全部(00)"
                    1L -> "P1(01)"
                    2L -> "P2(02)"
                    3L -> "P3(03)"
                    4L -> "P4(04)"
                    else -> "未知($it)"
                }
            }))
            0x0070 -> timedTherapy(fields)
            // A payload that is exactly one zero-length field (the single byte 0x00) counts as a
            // reserved request; otherwise the plan list is decoded.
            0x0071 -> if (isReserved(fields)) reserved(fields) else timedTherapy(fields)
            0x0073 -> describeBySpecs(fields, listOf(u8("使能标志") { enableState(it) }))
            0x0074 -> describeBySpecs(fields, timedTherapyStatusSpecs())
            0x0075 -> if (isReserved(fields)) reserved(fields) else describeBySpecs(fields, listOf(timestamp("Unix时间戳")))
            0x0076 -> describeBySpecs(fields, listOf(timestamp("Unix时间戳")))
            0x00F0 -> describeBySpecs(fields, ackSpecs())
            0x00F1 -> describeBySpecs(fields, nackSpecs())
            else -> generic(fields)
        }
    }

    private fun handshake(fields: List<LvField>): String {
        // Four or more fields are labelled with the four-field layout; fewer fall back to the
        // three-field layout, and any extras beyond the chosen list get generic names.
        val specs = if (fields.size >= 4) {
            listOf(
                u32Hex("ENS型号"),
                u32Hex("固件版本"),
                bytes("随机数Nonce_P"),
                u32Hex("会话令牌")
            )
        } else {
            listOf(u32Hex("程控仪型号"), u32Hex("App版本"), bytes("随机数Nonce_C"))
        }
        return describeBySpecs(fields, specs)
    }

    private fun legacyAuth(fields: List<LvField>): String {
        // Only one field of exactly one byte is read as a result code; every other shape is shown
        // as raw bytes.
        val specs = if (fields.size == 1 && fields.first().len == 1) {
            listOf(u8("结果码") { resultCode(it) })
        } else {
            listOf(bytes("认证数据"))
        }
        return describeBySpecs(fields, specs)
    }

    private fun readDeviceConfig(fields: List<LvField>): String {
        // When every field is one byte long, each one is treated as a field id and printed as its
        // name followed by its own value as text or hex.
        if (fields.all { it.len == 1 }) return fields.joinToString("; ") { field ->
            "${configFieldName(field.u8())}=${field.stringValue()}"
        }
        return configPairs(fields, "配置值")
    }

    /**
     * Fields are consumed in id/value pairs; with fields [0x01][bytes][0x02] the first pair prints
     * and the lone trailing id gets a missing-value entry, after which the loop stops.
     */
    private fun configPairs(fields: List<LvField>, action: String): String {
        val result = mutableListOf<String>()
        var index = 0
        while (index < fields.size) {
            val idField = fields[index]
            // An id field that is not one byte long is still paired with the next field, so the
            // pairing stays aligned.
            val name = if (idField.len == 1) configFieldName(idField.u8()) else "字段ID长度异常(len=${idField.len})"
            val valueField = fields.getOrNull(index + 1)
            if (valueField == null) {
                result += "$name=缺少字段值"
                break
            }
            result += "$action-$name=${valueField.stringValue()}"
            index += 2
        }
        return result.joinToString("; ")
    }

    private fun stimGroup(fields: List<LvField>): String {
        // 8 header specs plus 4 blocks of 6 give 32 positional specs; any field past the 32nd is
        // labelled generically by its position.
        val specs = mutableListOf<FieldSpec>()
        specs += listOf(
            u8("刺激组编号"),
            u8("刺激模式") { stimMode(it) },
            u16("RampUp时间", "ms"),
            u16("RampDown时间", "ms"),
            u32("刺激时间", "s"),
            u32("停止时间", "s"),
            u16("程序组频率") { "${formatDecimal(it, 10)}Hz(raw=$it)" },
            u8("程序数量")
        )
        // Four program blocks follow the group header
        repeat(4) { idx ->
            val label = "程序${idx + 1}"
            specs += listOf(
                u8("${label}编号") { "P${it.toInt() + 1}(code=$it)" },
                u8("${label}是否生效") { enabledText(it) },
                u16("${label}脉宽") { "${it * 10}us(raw=$it)" },
                u8("${label}分频"),
                u16("${label}幅值", "uA"),
                electrode("${label}电极配置")
            )
        }
        return describeBySpecs(fields, specs)
    }

    private fun realtimeAdjust(fields: List<LvField>): String {
        // With fewer than 4 fields the group, program, id and value cannot all be present, so the
        // fields are dumped generically.
        if (fields.size < 4) return generic(fields)
        val result = mutableListOf<String>()
        result += formatField(fields[0], u8("刺激组编号"))
        result += formatField(fields[1], u8("P程序编号") { "P${it.toInt() + 1}(code=$it)" })
        // Read up front but only used in the 4-field branch, where fields[2] is the parameter id.
        val newParamId = fields[2].u8()
        val index: Int
        // A response carries an extra result code before the parameter id
        if (fields.size >= 5) {
            result += formatField(fields[2], u8("结果码") { adjustResult(it) })
            val paramId = fields[3].u8()
            result += formatField(fields[3], u8("参数ID") { adjustParamName(it) })
            result += "生效值=${adjustParamValue(paramId, fields[4].value)}"
            index = 5
        } else {
            result += formatField(fields[2], u8("参数ID") { adjustParamName(it) })
            result += "新值=${adjustParamValue(newParamId, fields[3].value)}"
            index = 4
        }
        // Trailing fields are numbered from 1 again, not by their position in the payload.
        fields.drop(index).forEachIndexed { i, field -> result += formatField(field, genericSpec(i + 1)) }
        return result.joinToString("; ")
    }

    private fun impedance(fields: List<LvField>): String {
        // Only the exact five-field shape with a 1-byte first field and a 2-byte second field is
        // read as measurement settings; every other list is parsed as channel results.
        if (fields.size == 5 && fields[0].len == 1 && fields[1].len == 2) {
            val specs = listOf(
                u8("参考电极编号") { "E${it.toInt() - 1}(code=$it)" },
                u16("测量幅度", "uA"),
                u16("测量脉宽", "us"),
                u16("测量频率", "Hz"),
                reservedSpec()
            )
            return describeBySpecs(fields, specs)
        }
        return impedanceChannels(fields, "")
    }

    private fun groupImpedance(fields: List<LvField>): String {
        if (fields.size == 1) return describeBySpecs(fields, listOf(u8("程序组编号")))
        if (fields.size >= 2) {
            // The first two fields are group number and channel count; the count is only displayed
            // and does not limit how many channel triples are read.
            val head = describeBySpecs(fields.take(2), listOf(u8("程序组编号"), u8("通道数量")))
            val channels = impedanceChannels(fields.drop(2), "")
            // Blank parts are dropped so a payload with only the two header fields does not end in
            // a stray separator.
            return listOf(head, channels).filter { it.isNotBlank() }.joinToString("; ")
        }
        return generic(fields)
    }

    // Each channel is a triple of electrode number, impedance and status
    private fun impedanceChannels(fields: List<LvField>, prefix: String): String {
        val result = mutableListOf<String>()
        var index = 0
        var channelNo = 1
        // A triple is only read while all three fields remain; with 7 fields, two channels are
        // printed and the 7th field is shown generically.
        while (index + 2 < fields.size) {
            val electrode = fields[index].u8()
            // u32 decodes whatever length the field has, up to 8 bytes, so a shorter impedance
            // field still yields a number.
            val impedance = fields[index + 1].u32()
            val status = fields[index + 2].u8()
            result += "${prefix}通道$channelNo=E$electrode/${impedance}ohm/${impedanceStatus(status)}"
            index += 3
            channelNo++
        }
        fields.drop(index).forEachIndexed { i, field -> result += formatField(field, genericSpec(i + 1)) }
        return result.joinToString("; ")
    }

    private fun timedTherapy(fields: List<LvField>): String {
        if (fields.isEmpty()) return ""
        val result = mutableListOf(formatField(fields[0], u8("方案总数")))
        // The declared plan count drives the loop; it is not checked against how many fields
        // actually follow.
        val count = fields[0].u8().toInt()
        var index = 1
        // Each plan is group, start and end in half hours, and a reserved field
        for (planNo in 1..count) {
            // Each plan needs fields index..index+3; e.g. count 2 with 5 fields fills plan 1 from
            // fields 1..4, then plan 2 at index 5 stops with the insufficient-fields marker.
            if (index + 3 >= fields.size) {
                result += "方案$planNo=字段不足"
                break
            }
            val group = fields[index].u8()
            val start = fields[index + 1].u8()
            val end = fields[index + 2].u8()
            val reserved = fields[index + 3]
            // Only the reserved field's length is printed, not its content.
            result += "方案$planNo=组$group ${halfHour(start)}-${halfHour(end)} 保留len=${reserved.len}"
            index += 4
        }
        fields.drop(index).forEachIndexed { i, field -> result += formatField(field, genericSpec(i + 1)) }
        return result.joinToString("; ")
    }

    /**
     * Used by read/write commands whose request is the single reserved byte and whose response
     * carries real fields.
     */
    private fun reservedOr(fields: List<LvField>, specs: List<FieldSpec>): String {
        return if (isReserved(fields)) reserved(fields) else describeBySpecs(fields, specs)
    }

    private fun reserved(fields: List<LvField>): String {
        // Called directly for a command whose payload is expected to be reserved; any other
        // content falls back to generic output.
        return if (isReserved(fields)) "保留=空" else generic(fields)
    }

    private fun isReserved(fields: List<LvField>): Boolean = fields.size == 1 && fields.first().len == 0

    /**
     * Matching is purely positional; a missing field just shortens the output, and extra fields
     * get names numbered by their absolute position (the 3rd unmatched index gives the name with
     * 3).
     */
    private fun describeBySpecs(fields: List<LvField>, specs: List<FieldSpec>): String {
        return fields.mapIndexed { index, field ->
            formatField(field, specs.getOrNull(index) ?: genericSpec(index + 1))
        }.joinToString("; ")
    }

    private fun formatField(field: LvField, spec: FieldSpec): String {
        // A length note is added only when the spec fixes a length and the field differs, e.g. a
        // 1-byte field under a u16 spec shows its length and the expected 2; the value is still
        // decoded.
        val lenNote = spec.expectedLen?.takeIf { field.len != it }?.let { "(len=${field.len},期望$it)" }.orEmpty()
        return "${spec.name}${lenNote}=${spec.formatter(field.value)}"
    }

    private fun generic(fields: List<LvField>): String {
        return fields.mapIndexed { index, field ->
            formatField(field, genericSpec(index + 1))
        }.joinToString("; ")
    }

    private fun normalStimSpecs(): List<FieldSpec> = listOf(
        u8("刺激组编号"),
        u8("P程序编号") { "P${it.toInt() + 1}(code=$it)" },
        u8("是否生效") { enabledText(it) },
        u8("分频"),
        u16("脉宽") { "${it * 10}us(raw=$it)" },
        u16("幅值", "uA"),
        u16("相间间隔") { "${it * 5}us(raw=$it)" },
        electrode("电极配置"),
        reservedSpec()
    )

    private fun burstStimSpecs(): List<FieldSpec> = listOf(
        u8("刺激组编号"),
        u8("P程序编号") { "P${it.toInt() + 1}(code=$it)" },
        u8("是否生效") { enabledText(it) },
        u16("簇内频率") { "${it * 10}Hz(raw=$it)" },
        u16("簇间频率") { "${it * 10}Hz(raw=$it)" },
        u8("簇内脉冲数"),
        u16("脉宽") { "${it * 10}us(raw=$it)" },
        u16("相间间隔") { "${it * 5}us(raw=$it)" },
        u16("幅值", "uA"),
        electrode("电极配置"),
        reservedSpec()
    )

    private fun highFrequencyStimSpecs(): List<FieldSpec> = listOf(
        u8("刺激组编号"),
        u8("P程序编号") { "P${it.toInt() + 1}(code=$it)" },
        u8("是否生效") { enabledText(it) },
        u8("脉宽", "us"),
        u16("幅值", "uA"),
        electrode("电极配置"),
        u8("占空比", "%"),
        u32("周期时长", "s"),
        reservedSpec()
    )

    private fun electrodeInfoSpecs(): List<FieldSpec> = listOf(
        u8("电极根数配置") {
            when (it) {
                0x01L -> "单根上电极(01)"
                0x02L -> "单根下电极(02)"
                0x03L -> "双根(03)"
                0x00L -> "未配置(00)"
                else -> "未知($it)"
            }
        },
        string("上电极型号"),
        string("下电极型号")
    )

    private fun safetyAlertSpecs(): List<FieldSpec> = listOf(
        u8("告警类型") { alertType(it) },
        u8("程序组编号"),
        u16("附加信息"),
        timestamp("时间戳")
    )

    private fun enterOtaSpecs(): List<FieldSpec> = listOf(
        u32Hex("目标固件版本"),
        u32("固件大小", "B"),
        bytes("SHA-256")
    )

    private fun signalAcquisitionSpecs(): List<FieldSpec> = listOf(
        u8("采集通道"),
        u16("采样率", "Hz"),
        u16("采集时长", "s"),
        u8("增益"),
        u8("滤波模式") {
            when (it) {
                1L -> "50Hz陷波"
                2L -> "60Hz陷波"
                3L -> "双陷波"
                4L -> "无滤波"
                else -> "未知($it)"
            }
        },
        reservedSpec()
    )

    private fun timedTherapyStatusSpecs(): List<FieldSpec> = listOf(
        u8("当前执行方案编号"),
        u8("执行状态") { timedTherapyState(it) },
        u8("当前程序组编号"),
        u16("剩余时间", "分钟"),
        u8("定时治疗总使能状态") { enableState(it) }
    )

    private fun ackSpecs(): List<FieldSpec> = listOf(
        command("原命令码"),
        u8("结果码") { resultCode(it) },
        timestamp("时间戳")
    )

    private fun nackSpecs(): List<FieldSpec> = listOf(
        command("原命令码"),
        u16("错误码") { errorCode(it) },
        bytes("错误参数"),
        timestamp("时间戳")
    )

    /**
     * A custom valueText replaces both the number and the unit; without it the decimal value gets
     * the unit appended.
     */
    private fun u8(name: String, unit: String = "", valueText: ((Long) -> String)? = null): FieldSpec {
        return FieldSpec(name, 1) { value -> valueText?.invoke(value.leNumber()) ?: appendUnit(value.leNumber().toString(), unit) }
    }

    private fun u16(name: String, unit: String = "", valueText: ((Long) -> String)? = null): FieldSpec {
        return FieldSpec(name, 2) { value ->
            val number = value.leNumber()
            // Without custom text, the decimal value is followed by a 4-digit hex raw value, e.g.
            // 300 gives 300(raw=0x012C) plus the unit.
            valueText?.invoke(number) ?: appendUnit("$number(raw=${hex(number, 4)})", unit)
        }
    }

    private fun u32(name: String, unit: String = "", valueText: ((Long) -> String)? = null): FieldSpec {
        return FieldSpec(name, 4) { value ->
            val number = value.leNumber()
            valueText?.invoke(number) ?: appendUnit("$number(raw=${hex(number, 8)})", unit)
        }
    }

    private fun u32Hex(name: String): FieldSpec = FieldSpec(name, 4) { value -> hex(value.leNumber(), 8) }

    private fun command(name: String): FieldSpec = FieldSpec(name, 2) { value -> commandText(value.leNumber()) }

    private fun electrode(name: String): FieldSpec = FieldSpec(name, 4) { value -> electrodeBitmap(value.leNumber()) }

    /**
     * The value is Unix seconds, multiplied by 1000 for Date, and is formatted in the JVM default
     * time zone.
     */
    private fun timestamp(name: String): FieldSpec = FieldSpec(name, 4) { value ->
        val number = value.leNumber()
        "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(number * 1000))}(raw=$number)"
    }

    /**
     * No fixed length, so variable-size blobs never get a length note.
     */
    private fun bytes(name: String): FieldSpec = FieldSpec(name, null) { it.printHex() }

    private fun string(name: String): FieldSpec = FieldSpec(name, null) { "\"${it.toCleanString()}\"" }

    /**
     * Expects an empty field; any content is still printed as the empty marker, with only the
     * length note showing it was not empty.
     */
    private fun reservedSpec(): FieldSpec = FieldSpec("保留", 0) { "空" }

    private fun genericSpec(index: Int): FieldSpec = FieldSpec("字段$index", null) { it.genericValue() }

    /**
     * Always shows hex; adds a little-endian number only for 1 to 4 bytes and quoted text only
     * when the bytes decode to printable characters.
     */
    private fun ByteArray.genericValue(): String {
        if (isEmpty()) return "空"
        val number = if (size <= 4) leNumber() else null
        val text = toCleanStringOrNull()
        return buildString {
            append("hex=${printHex()}")
            number?.let { append(",le=$it") }
            text?.let { append(",text=$it") }
        }
    }

    @JvmName("leNumberOf") internal fun leNumber(value: ByteArray): Long = value.leNumber()
    @JvmName("genericValueOf") internal fun genericValue(value: ByteArray): String = value.genericValue()
    @JvmName("toCleanStringOf") internal fun toCleanString(value: ByteArray): String = value.toCleanString()

    // Little-endian value of at most the first 8 bytes
    private fun ByteArray.leNumber(): Long {
        var value = 0L
        // Byte i is shifted by 8*i, so [0x34, 0x12] gives 0x1234; bytes past the 8th are ignored
        // and an empty array gives 0.
        for (i in indices.take(8)) {
            value = value or (uInt(this[i]).toLong() shl (8 * i))
        }
        return value
    }

    // Splits the payload into length-prefixed fields
    private fun parseLv(payload: ByteArray): LvParseResult {
        val fields = mutableListOf<LvField>()
        var pos = 0
        while (pos < payload.size) {
            val len = uInt(payload[pos])
            pos += 1
            val end = pos + len
            // A length running past the payload stops parsing, e.g. [03 AA] reports offset 0 and
            // length 3 against a payload size of 2.
            if (end > payload.size) {
                return LvParseResult(fields, "offset=${pos - 1} len=$len 超出payload长度${payload.size}")
            }
            // The recorded offset points at the length byte, not at the value.
            fields += LvField(fields.size, pos - 1, len, payload.copyOfRange(pos, end))
            pos = end
        }
        return LvParseResult(fields, null)
    }

    /**
     * Callers must make sure offset+1 is inside the array; adjustParamValue checks the value size
     * before calling.
     */
    private fun leU16(bytes: ByteArray, offset: Int): Int {
        return uInt(bytes[offset]) or (uInt(bytes[offset + 1]) shl 8)
    }

    private fun leU32(bytes: ByteArray, offset: Int): Long {
        return uInt(bytes[offset]).toLong() or
            (uInt(bytes[offset + 1]).toLong() shl 8) or
            (uInt(bytes[offset + 2]).toLong() shl 16) or
            (uInt(bytes[offset + 3]).toLong() shl 24)
    }

    /**
     * Masks off sign extension so bytes read as 0..255 instead of -128..127.
     */
    private fun uInt(b: Byte): Int = b.toInt() and 0xff

    /**
     * Decodes with the platform default charset and trims leading and trailing characters up to
     * code 32, which includes NUL and spaces.
     */
    private fun ByteArray.toCleanString(): String = String(this).trim { it.code <= 32 || it == '\u0000' }

    private fun ByteArray.toCleanStringOrNull(): String? {
        val text = toCleanString()
        // Bytes that are invalid in the decoding charset turn into U+FFFD, so rejecting it,
        // control characters and blank text keeps binary data shown as hex.
        if (text.isBlank() || text.any { it.isISOControl() || it == '\uFFFD' }) return null
        return "\"$text\""
    }

    internal fun appendUnit(value: String, unit: String): String = if (unit.isBlank()) value else value + unit

    /**
     * padStart only widens and never truncates, so hex(0x12345, 4) stays 0x12345.
     */
    internal fun hex(value: Long, width: Int): String = "0x" + value.toString(16).uppercase().padStart(width, '0')

    internal fun commandText(value: Long): String {
        val cmd = value.toInt()
        // Unknown codes still show their hex value next to the unknown-command name.
        return "${hex(value, 4)}(${commandName(cmd)})"
    }

    private fun commandName(value: Int): String {
        return when (value) {
            0x0001 -> "握手"
            0x0003 -> "身份认证"
            0x0011 -> "读取设备配置项"
            0x0012 -> "读取电池状态"
            0x0013 -> "写入设备配置项"
            0x0014 -> "读取工作状态"
            0x0015 -> "读取电极信息"
            0x0016 -> "写入电极信息"
            0x0020 -> "读取刺激参数"
            0x0021 -> "写入刺激参数"
            0x0022 -> "写入常规刺激参数"
            0x0023 -> "写入Burst刺激参数"
            0x0024 -> "写入高频刺激参数"
            0x0026 -> "实时参数调整"
            0x0027 -> "参数调节完成"
            0x0030 -> "启动刺激"
            0x0032 -> "停止刺激"
            0x0036 -> "安全告警通知"
            0x0040 -> "全阻抗测量"
            0x0042 -> "程序组阻抗测量"
            0x0050 -> "进入OTA模式"
            0x0051 -> "OTA数据传输"
            0x0052 -> "OTA校验确认"
            0x0054 -> "OTA进度通知"
            0x0063 -> "读取刺激历史"
            0x0065 -> "启动信号采集"
            0x0066 -> "信号采集数据"
            0x0067 -> "停止信号采集"
            0x0070 -> "写入定时治疗方案"
            0x0071 -> "读取定时治疗方案"
            0x0073 -> "使能定时治疗"
            0x0074 -> "定时治疗状态"
            0x0075 -> "读取设备时间"
            0x0076 -> "写入设备时间"
            0x00F0 -> "通用ACK"
            0x00F1 -> "通用NACK"
            else -> "未知命令"
        }
    }

    internal fun configFieldName(value: Long): String {
        return when (value) {
            0x01L -> "0x01(BLE广播名)"
            0x02L -> "0x02(S/N序列号)"
            0x03L -> "0x03(设备型号名)"
            0x04L -> "0x04(固件版本)"
            0x05L -> "0x05(硬件版本)"
            else -> "${hex(value, 2)}(未知字段)"
        }
    }

    internal fun stimulationState(value: Long): String = when (value) {
        0L -> "已停止"
        1L -> "刺激中"
        else -> "未知($value)"
    }

    internal fun stimMode(value: Long): String = when (value) {
        1L -> "常规"
        2L -> "Burst"
        3L -> "高频"
        else -> "未知($value)"
    }

    internal fun enabledText(value: Long): String = when (value) {
        0L -> "未生效"
        1L -> "生效"
        else -> "未知($value)"
    }

    internal fun stopMode(value: Long): String = when (value) {
        1L -> "正常停止"
        2L -> "紧急停止"
        else -> "未知($value)"
    }

    internal fun alertType(value: Long): String = when (value) {
        1L -> "低电量"
        2L -> "阻抗异常"
        3L -> "刺激异常停止"
        else -> "未知($value)"
    }

    private fun impedanceStatus(value: Long): String = when (value) {
        0L -> "正常"
        1L -> "电极短路"
        2L -> "电极故障/开路"
        3L -> "测量超时"
        0xFFL -> "测量失败"
        else -> "未知($value)"
    }

    internal fun timedTherapyState(value: Long): String = when (value) {
        0L -> "空闲/等待"
        1L -> "方案执行中"
        2L -> "斜坡上升中"
        3L -> "斜坡下降中"
        4L -> "方案已完成"
        5L -> "定时治疗已禁用"
        0x10L -> "错误-绑定程序组无效"
        0x11L -> "错误-方案时间冲突"
        else -> "未知($value)"
    }

    internal fun enableState(value: Long): String = when (value) {
        0L -> "禁用"
        1L -> "使能"
        else -> "未知($value)"
    }

    internal fun resultCode(value: Long): String = when (value) {
        0L -> "成功"
        1L -> "失败"
        else -> "未知($value)"
    }

    internal fun adjustResult(value: Long): String = when (value) {
        0L -> "成功"
        1L -> "参数无效"
        2L -> "模式不匹配"
        3L -> "幅值步进超限"
        else -> "未知($value)"
    }

    internal fun adjustParamName(value: Long): String = when (value) {
        1L -> "RampUp/RampDown"
        2L -> "刺激时间/停止时间"
        3L -> "程序组频率"
        0x11L -> "脉宽"
        0x12L -> "分频"
        0x13L -> "幅值"
        0x14L -> "电极配置"
        0x15L -> "相间间隔"
        0x16L -> "簇内频率"
        0x17L -> "簇间频率"
        0x18L -> "簇内脉冲数"
        0x19L -> "占空比"
        0x1AL -> "周期时长"
        else -> "未知($value)"
    }

    private fun adjustParamValue(paramId: Long, value: ByteArray): String {
        return when (paramId) {
            // Each known id needs its exact byte count; on any other size the value is shown
            // generically instead of being misread.
            0x01L -> if (value.size == 4) "RampUp=${leU16(value, 0)}ms,RampDown=${leU16(value, 2)}ms" else value.genericValue()
            0x02L -> if (value.size == 8) "刺激时间=${leU32(value, 0)}s,停止时间=${leU32(value, 4)}s" else value.genericValue()
            0x03L -> if (value.size == 2) "程序组频率=${formatDecimal(leU16(value, 0).toLong(), 10)}Hz(raw=${leU16(value, 0)})" else value.genericValue()
            0x11L -> if (value.size == 2) "脉宽=${leU16(value, 0) * 10}us(raw=${leU16(value, 0)})" else value.genericValue()
            0x12L -> if (value.size == 1) "分频=${uInt(value[0])}" else value.genericValue()
            0x13L -> if (value.size == 2) "幅值=${leU16(value, 0)}uA" else value.genericValue()
            0x14L -> if (value.size == 4) "电极配置=${electrodeBitmap(leU32(value, 0))}" else value.genericValue()
            0x15L -> if (value.size == 2) "相间间隔=${leU16(value, 0) * 5}us(raw=${leU16(value, 0)})" else value.genericValue()
            0x16L -> if (value.size == 2) "簇内频率=${leU16(value, 0) * 10}Hz(raw=${leU16(value, 0)})" else value.genericValue()
            0x17L -> if (value.size == 2) "簇间频率=${leU16(value, 0) * 10}Hz(raw=${leU16(value, 0)})" else value.genericValue()
            0x18L -> if (value.size == 1) "簇内脉冲数=${uInt(value[0])}" else value.genericValue()
            0x19L -> if (value.size == 1) "占空比=${uInt(value[0])}%" else value.genericValue()
            0x1AL -> if (value.size == 4) "周期时长=${leU32(value, 0)}s" else value.genericValue()
            else -> value.genericValue()
        }
    }

    internal fun errorCode(value: Long): String = when (value) {
        0x0101L -> "0x0101(CRC校验失败)"
        0x0102L -> "0x0102(帧序号不连续)"
        0x0103L -> "0x0103(帧长度异常)"
        0x0104L -> "0x0104(协议版本不匹配)"
        0x0105L -> "0x0105(命令码未定义)"
        0x0106L -> "0x0106(MTU超限/命令过频)"
        0x0107L -> "0x0107(响应超时)"
        0x0108L -> "0x0108(加密模式违规)"
        0x0201L -> "0x0201(认证失败)"
        0x0202L -> "0x0202(会话已过期)"
        0x0203L -> "0x0203(主机未注册)"
        0x0301L -> "0x0301(频率超出范围)"
        0x0302L -> "0x0302(脉宽超出范围)"
        0x0303L -> "0x0303(幅值超出范围)"
        0x0304L -> "0x0304(电极配置无效)"
        0x0305L -> "0x0305(电荷密度超限)"
        0x0306L -> "0x0306(参数组合不兼容)"
        0x0307L -> "0x0307(斜坡时间无效)"
        0x0308L -> "0x0308(保留字段非零)"
        0x0401L -> "0x0401(ENS电池电量不足)"
        0x0402L -> "0x0402(电极阻抗异常)"
        0x0403L -> "0x0403(ENS温度过高)"
        0x0404L -> "0x0404(刺激输出过流)"
        0x0405L -> "0x0405(存储空间不足)"
        0x0406L -> "0x0406(RTC写入失败)"
        else -> "${hex(value, 4)}(未知错误)"
    }

    // Low 16 bits are cathodes, high 16 bits are anodes
    internal fun electrodeBitmap(value: Long): String {
        // E.g. 0x00020001 gives anode E1 and cathode E0.
        val cathode = (value and 0xFFFF).toInt()
        val anode = ((value ushr 16) and 0xFFFF).toInt()
        return "${hex(value, 8)}(阳极:${electrodeBits(anode)};阴极:${electrodeBits(cathode)})"
    }

    private fun electrodeBits(mask: Int): String {
        // Bit n maps to electrode En, so a mask of 0x0005 lists E0,E2.
        val bits = (0..15).filter { (mask and (1 shl it)) != 0 }
        return if (bits.isEmpty()) "无" else bits.joinToString(",") { "E$it" }
    }

    // Raw value counts half hours since midnight
    private fun halfHour(value: Long): String {
        // E.g. raw 13 is 390 minutes, printed as 06:30 with raw=13.
        val minutes = value * 30
        val hour = minutes / 60
        val minute = minutes % 60
        return String.format(Locale.US, "%02d:%02d(raw=%d)", hour, minute, value)
    }

    internal fun formatDecimal(value: Long, divisor: Int): String {
        // Integer quotient and remainder, zero-padded to the divisor's places, joined with a dot,
        // e.g. (3700, 1000) gives 3.700, (3050, 1000) gives 3.050 and (125, 10) gives 12.5.
        val integer = value / divisor
        val fraction = (value % divisor).toString().padStart(divisor.toString().length - 1, '0')
        return "$integer.${fraction}"
    }

    /**
     * index is the field's position in the payload, offset is where its length byte sits, and len
     * equals value.size.
     */
    internal data class LvField(val index: Int, val offset: Int, val len: Int, val value: ByteArray) {
        /**
         * u8 and u32 both decode the whole value, up to 8 bytes, so neither checks the field's
         * width.
         */
        fun u8(): Long = value.leNumber()

        fun u32(): Long = value.leNumber()

        /**
         * Shows text when the bytes are printable, otherwise hex.
         */
        fun stringValue(): String = value.toCleanStringOrNull() ?: value.printHex()
    }

    /**
     * expectedLen null means any length is accepted without a note; formatter gets the raw value
     * bytes, not a parsed number.
     */
    private data class FieldSpec(
        val name: String,
        val expectedLen: Int?,
        val formatter: (ByteArray) -> String
    )

    /**
     * error is non-null only when parsing stopped at a bad length byte; fields then holds just the
     * fields read before it.
     */
    private data class LvParseResult(val fields: List<LvField>, val error: String?)
}
