/*
 * Stores and reloads a JSON string in an app-private file. saveJsonToFile writes the string
 * through openFileOutput, and getJsonFromFile reads the whole file back and parses it. Both
 * methods print and swallow any exception, so failure shows only as false or null, and close
 * their stream either way.
 */
package com.jalrovik.ble.helper.util.encrypt.secretkey

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream

object SecretKeyFile {

    @JvmStatic
    fun saveJsonToFile(context: Context, fileName: String?, jsonData: String): Boolean {
        var fos: FileOutputStream? = null
        return try {
            // MODE_PRIVATE replaces any existing content of the file instead of appending to it.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            fos.write(jsonData.toByteArray())
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            fos?.close()
        }
    }

    @JvmStatic
    fun getJsonFromFile(context: Context, fileName: String?): JSONObject? {
        var fis: FileInputStream? = null
        return try {
            fis = context.openFileInput(fileName)
            // Bytes are collected first and decoded once, so a character split across two reads
            // stays whole.
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var len = 0
            while (fis.read(buffer).also { len = it } != -1) {
                bytes.write(buffer, 0, len)
            }
            // Empty or malformed content makes JSONObject throw, which lands in the catch and
            // returns null.
            JSONObject(bytes.toString(Charsets.UTF_8.name()))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            fis?.close()
        }
    }


}
