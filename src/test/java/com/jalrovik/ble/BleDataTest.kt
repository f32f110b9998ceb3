/*
 * Checks the BLE helper's offline parts without any connection. ApiBuilder builds frames and
 * BleRequest parses them back, keys are made, used to sign and kept, and AES-GCM seals data.
 * Payloads translate to readable text, User reads fields from a byte buffer, and the pseudo MAC is
 * kept. Each test runs under Robolectric, which gives the code an application context, a captured
 * log and a files directory.
 */
package com.jalrovik.ble

import com.jalrovik.ble.helper.api.ApiBuilder
import com.jalrovik.ble.helper.api.BleRequest
import com.jalrovik.ble.helper.convert.User
import com.jalrovik.ble.helper.util.BCDString
import com.jalrovik.ble.helper.util.FakeBtMacUtil
import com.jalrovik.ble.helper.util.ProtocolPayloadTranslator
import com.jalrovik.ble.helper.util.TableLogger
import com.jalrovik.ble.helper.util.encrypt.Aes256Gcm
import com.jalrovik.ble.helper.util.encrypt.ECDSAKeyGeneration
import com.jalrovik.ble.helper.util.encrypt.secretkey.SecretKeyFile
import java.nio.ByteBuffer
import java.security.Signature
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BleDataTest {
    private val mac = "00:11:22:33:44:66"

    /**
     * Builds one outgoing frame addressed to mac; single() fails the test if the payload ever
     * needs more than one frame.
     */
    private fun frame(cmd: Int, payload: ByteArray): ByteArray =
        ApiBuilder().apply { desMac(mac); cmd(cmd); data(payload) }.contentPart.single()

    @Test
    fun framesParseOnlyWithTheirCrc() {
        val frame = frame(0x0012, byteArrayOf(2, 0x74, 0x0E))
        assertEquals(0xAA.toByte(), frame[0])
        // Bytes 9 and 10 hold the whole frame's length, low byte first, and the test expects this
        // count to equal the frame's size.
        assertEquals(frame.size, (frame[9].toInt() and 0xFF) or (frame[10].toInt() shl 8))
        val parsed = BleRequest.handleByteArray(frame, mac)
        assertEquals(0x0012, parsed.cmd)
        assertArrayEquals(byteArrayOf(2, 0x74, 0x0E), parsed.data)

        // A fresh frame is built so that frame stays intact for the truncation check below.
        // Overwriting byte 12 stops the stored check value from matching, so parsing gives no cmd
        // and the "data check failed" message.
        val corrupt = frame(0x0012, byteArrayOf(2, 0x74, 0x0E)).also { it[12] = 0x75 }
        assertNull(BleRequest.handleByteArray(corrupt, mac).cmd)
        assertEquals("数据校验失败", BleRequest.handleByteArray(corrupt, mac).msg)
        // Dropping the last byte makes the length field disagree with the size, which gives the
        // "frame length error" message instead.
        assertEquals("帧长度错误", BleRequest.handleByteArray(frame.copyOf(frame.size - 1), mac).msg)
    }

    @Test
    fun keysAreMadeOnceAndSignAndEncrypt() {
        val generator = ECDSAKeyGeneration.instance
        val bean = generator.generatePublicPrivateKey("keys_test")!!
        assertEquals(64, bean.publicKey!!.size)
        // Asking again under the same alias must give the same public key, so the pair is made
        // once and then reused.
        val reloaded = generator.generatePublicPrivateKey("keys_test")!!
        assertArrayEquals(bean.publicKey, reloaded.publicKey)

        val message = "stimulate".toByteArray()
        val signature = generator.autographPublicKey(reloaded.privateKeyObj, message)
        assertEquals(64, signature.size)
        // The P1363 format lays r and s side by side instead of using DER, which is why a fixed
        // 64-byte signature is expected.
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(bean.publicKeyObj) }
        verifier.update(message)
        assertTrue(verifier.verify(signature))

        val key = ByteArray(32) { it.toByte() }
        val iv = Aes256Gcm.nonce(byteArrayOf(1, 2, 3, 4), 7u)
        // A 32-byte key gives AES-256, and the nonce is made from four bytes and a counter.
        // Decrypting with only the last argument changed must give null, not wrong plaintext.
        val sealed = Aes256Gcm.encrypt(key, iv, message, byteArrayOf(9))!!
        assertArrayEquals(message, Aes256Gcm.decrypt(key, iv, sealed, byteArrayOf(9)))
        assertNull(Aes256Gcm.decrypt(key, iv, sealed, byteArrayOf(8)))

        val context = RuntimeEnvironment.getApplication()
        assertTrue(SecretKeyFile.saveJsonToFile(context, "secret.json", """{"k":"v"}"""))
        assertEquals("v", SecretKeyFile.getJsonFromFile(context, "secret.json")!!.getString("k"))
    }

    @Test
    fun payloadsTranslateToText() {
        // The test expects a voltage reading in the text for command 0x0012. The NACK check passes
        // nack as the assertion message, so a failure shows the translated text.
        assertTrue(ProtocolPayloadTranslator.translate(0x0012, byteArrayOf(2, 0xEA.toByte(), 0x0B)).contains("3.050V"))
        val nack = ProtocolPayloadTranslator.translateFrame(frame(0x00F1, byteArrayOf(2, 0x20, 0, 2, 8, 1, 0, 4, 0, 0, 0, 0)))
        assertTrue(nack, nack.contains("错误码"))
        // The first byte claims a length of 5 but only one byte follows, so translation reports
        // the LV parse failure instead of throwing.
        assertTrue(ProtocolPayloadTranslator.translate(0x0011, byteArrayOf(5, 1)).startsWith("LV解析失败"))

        // Clearing the log first leaves only this table's lines to search, and one logged line
        // must hold both a header and a cell.
        ShadowLog.clear()
        TableLogger.createTable("字段", "值").addRow("cmd", "0x0012").log(title = "frame")
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("0x0012") && it.msg.contains("字段") })
    }

    @Test
    fun byteFieldsReadTheirOwnBytes() {
        val bytes = ByteArray(20) { (it + 0x41).toByte() }.also { it[1] = 0x12; it[2] = 0x34 }
        val user = User(ByteBuffer.wrap(bytes))
        // Only bytes 1 and 2 hold 0x12 and 0x34, so i equal to 0x1234 shows it reads those two,
        // high byte first. The other fields are checked against the same twenty bytes.
        assertEquals(0x1234, user.i)
        assertEquals(0x12.toShort(), user.e)
        assertArrayEquals(bytes.copyOfRange(0, 5), user.b)
        assertArrayEquals(byteArrayOf(0x12), user.c)
        assertEquals(String(bytes), user.str)
        user.d.value = 7
        assertEquals(7, user.d.value)
        // Each byte becomes its two hex digits read as decimal, so 0x20 gives "20" and 0x05 gives
        // "05".
        assertEquals("20260105", byteArrayOf(0x20, 0x26, 0x01, 0x05).BCDString())
    }

    @Test
    fun pseudoMacSurvivesARestart() {
        val first = FakeBtMacUtil.mac1
        assertEquals(6, first.size)
        // Clearing the cached value acts like a process restart. mac1 must then give the same six
        // bytes, so they are kept rather than made anew.
        FakeBtMacUtil.mac = null
        assertArrayEquals(first, FakeBtMacUtil.mac1)
    }
}
