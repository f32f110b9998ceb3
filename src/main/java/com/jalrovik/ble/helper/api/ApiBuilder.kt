/*
 * Builds one outgoing BLE command frame. The setters fill in the target, command and flags, then
 * data() asks SecuritySession whether to encrypt, checks the payload size and stores the frame in
 * contentPart. A frame is the header byte, a 10-byte header (version, flag, little-endian
 * sequence, sender id, receiver id, command, total length), the payload, and a little-endian
 * CRC16-CCITT. desMac and cmd must be set before data(), because both feed the encryption decision
 * and the header.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.helper.data.GlobalData
import com.jalrovik.ble.helper.data.SecuritySession
import com.jalrovik.ble.helper.security.EnsAppSecurityCrypto
import com.jalrovik.ble.helper.util.Crc16Util
import com.jalrovik.ble.helper.util.TableLogger
import com.jalrovik.ble.helper.util.encrypt.Aes256Gcm
import com.jalrovik.ble.helper.util.printHex
import com.jalrovik.ble.helper.util.to2ByteArray
import java.nio.ByteOrder

class ApiBuilder {

    var header: Byte = 0xAA.toByte()

    var version: Byte = 0x01.toByte()

    var flag: Byte = 0x00.toByte()

    lateinit var contentPart: Array<ByteArray>

    var cmd: Int = -1

    var rn: Int = 0

    var receiveId: Byte = 0x5.toByte()

    lateinit var desMac: String
    lateinit var name: String
    lateinit var uuidService: String
    lateinit var uuidRead: String
    lateinit var uuidWrite: String
    lateinit var uuidIndicate: String
    lateinit var uuidNotify: String

    var needEncrypt: Boolean = false
    var isSecurityCmd: Boolean = false

    fun name(name: String) { this.name = name }
    fun receiveId(receiveId: Byte) { this.receiveId = receiveId }
    fun cmd(cmd: Int) { this.cmd = cmd }
    fun desMac(desMac: String) { this.desMac = desMac }
    fun uuidService(uuidService: String) { this.uuidService = uuidService }
    fun uuidWrite(uuidWrite: String) { this.uuidWrite = uuidWrite }
    fun uuidIndicate(uuidIndicate: String) { this.uuidIndicate = uuidIndicate }
    fun uuidNotify(uuidNotify: String) { this.uuidNotify = uuidNotify }

    fun needEncrypt(needEncrypt: Boolean) { this.needEncrypt = needEncrypt }

    //security cmd or not
    fun isSecurityCmd(isSecurityCmd: Boolean) { this.isSecurityCmd = isSecurityCmd }

    fun data(data: ByteArray) {
        LogUtils.i("---开始组装---")
        val isEncrypt = SecuritySession.shouldEncrypt(desMac, cmd, needEncrypt, isSecurityCmd)
        val maxLen = if (isEncrypt) MAX_ENCRYPT_PLAIN_PAYLOAD else MAX_PLAIN_PAYLOAD
        // The encrypted limit is lower because the 16-byte GCM tag is added later. Both limits
        // give the same largest frame: 13 + 231 = 244 bytes.
        require(data.size <= maxLen) { "payload length ${data.size} exceeds max $maxLen" }
        // contentPart always holds exactly one frame. Calling data() again replaces it.
        contentPart = arrayOf(buildFrame(data, isEncrypt))
    }

    fun data(data: ByteArray, onBuilt: ((Array<ByteArray>) -> Unit)?) {
        data(data)
        // The callback gets the same array that was just stored. A null callback is skipped.
        onBuilt?.invoke(contentPart)
    }

    /**
     * 构建完整的以AA开头的数据包
     */
    private fun buildFrame(data: ByteArray, isEncrypt: Boolean): ByteArray {

        // The sequence comes from a counter kept per destination MAC. It advances on every build,
        // before encryption runs.
        rn = SecuritySession.nextSeq(desMac)
        flag = if (isEncrypt) 1.toByte() else 0.toByte()

        var payload = data
        // The length field counts the tag before encryption happens. For example, 20 plain bytes
        // encrypted give payloadLen 36 and frameTotalLen 49.
        val payloadLen = payload.size + if (isEncrypt) GCM_TAG_LEN else 0
        val frameTotalLen = MIN_FRAME_SIZE + payloadLen

        val headerNoSof = byteArrayOf(version) +
                byteArrayOf(flag) +
                rn.to2ByteArray(ByteOrder.LITTLE_ENDIAN) +
                byteArrayOf(GlobalData.sendId) +
                byteArrayOf(receiveId) +
                cmd.to2ByteArray(ByteOrder.LITTLE_ENDIAN) +
                frameTotalLen.to2ByteArray(ByteOrder.LITTLE_ENDIAN)

        if (isEncrypt) {
            val key = requireNotNull(SecuritySession.txKey(desMac)) { "TX session key empty" }
            val ivPrefix = requireNotNull(SecuritySession.txIvPrefix(desMac)) { "TX IV prefix empty" }
            // The IV combines the device's TX IV prefix with its TX counter.
            val iv = EnsAppSecurityCrypto.nonce(ivPrefix, SecuritySession.txCounter(desMac))

            // the header without SOF is used as AAD
            payload = requireNotNull(Aes256Gcm.encrypt(key, iv, data, headerNoSof)) { "AES-GCM encrypt failed" }
        }

        // The CRC skips the header byte. It covers the ciphertext, not the plaintext.
        val crcStartData = headerNoSof + payload
        val crc = Crc16Util.calcCrc16Ccitt(crcStartData)

        // The frame size equals frameTotalLen: 1 + 10 + payloadLen + 2.
        val frame = byteArrayOf(header) +
                headerNoSof +
                payload +
                crc.to2ByteArray(ByteOrder.LITTLE_ENDIAN)

        LogUtils.d("""
            ---组装完成---
            seq:$rn
            flag:$flag
            cmd:${cmd.toString(16)}
            payload:${payload.printHex()}
        """.trimIndent())
        TableLogger.btTableLog(3, "组装数据", frame)
        return frame
    }

    companion object {
        private const val MAX_PLAIN_PAYLOAD           = 231
        private const val MAX_ENCRYPT_PLAIN_PAYLOAD   = 215
        /**
         * This is the header byte, 10 header bytes and 2 CRC bytes.
         */
        private const val MIN_FRAME_SIZE              = 13
        private const val GCM_TAG_LEN                 = 16
    }


}
