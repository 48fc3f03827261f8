/*
 * Reads or generates the app's ADB key pair, kept as private.key and public.key under a given
 * directory. Both functions turn any exception into null, so a pair that is missing or unreadable
 * can be replaced by writing a new one.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Base64
import android.util.Log
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbCrypto
import java.io.File

/** The app's ADB key pair, kept as two files in a given directory. */
internal object AdbUtils {
    /**
     * NO_WRAP keeps the encoded key free of line breaks.
     */
    private val base64 = AdbBase64 { Base64.encodeToString(it, Base64.NO_WRAP) }

    fun readCryptoConfig(dir: File): AdbCrypto? = try {
        AdbCrypto.loadAdbKeyPair(base64, File(dir, "private.key"), File(dir, "public.key"))
    } catch (e: Exception) {
        null
    }

    fun writeNewCryptoConfig(dir: File): AdbCrypto? = try {
        AdbCrypto.generateAdbKeyPair(base64).apply { saveAdbKeyPair(File(dir, "private.key"), File(dir, "public.key")) }
    } catch (e: Exception) {
        Log.e("AdbUtils", "writeNewCryptoConfig error: $e")
        null
    }
}
