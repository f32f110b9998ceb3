/*
 * Holds one key pair as nullable raw byte arrays, string fields ending in 16 and java.security key
 * objects, all defaulting to null, so any subset may be filled.
 */
package com.jalrovik.ble.helper.util.encrypt.secretkey

import com.jalrovik.ble.helper.util.printHex
import java.security.PrivateKey
import java.security.PublicKey

class ECDSBean (
    var publicStart: ByteArray? = null,
    var publicStart16: String? = null,
    var publicKey: ByteArray? = null,
    var publicKey16: String? = null,
    var privateKey: ByteArray? = null,
    var privateKey16: String? = null,

    var publicKeyObj: PublicKey? = null,
    var privateKeyObj: PrivateKey? = null,
) {
    override fun toString(): String {
        // Key objects are left out, and an unset array prints null for both length and data
        // because the safe calls yield null inside the templates.
        return "ECDSBean\n{\n  publicStart： len( ${publicStart?.size} ) data ${publicStart?.printHex()},\n  " +
                "publicKey： len( ${publicKey?.size} ) data ${publicKey?.printHex()},\n  " +
                "privateKey： len( ${privateKey?.size} ) data ${privateKey?.printHex()},\n  " +
                "publicStart16： $publicStart16,\n  publicKey16： $publicKey16,\n  privateKey16： $privateKey16\n" +
                "}"
    }

}
