/*
 * Robolectric tests for app-level pieces, run without a device. They check that a failed YoutubeDL
 * init is logged at startup, and how UriPathResolver maps file, content and document URIs to
 * paths. They also check that MainThreadResult hands its calls to the main looper, and which
 * options the Glide module puts on requests. The path test first registers a fake content provider
 * and three document authorities.
 */
package co.garrebex.fluttv

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.renlalia.local_image_provider.MainThreadResult
import com.renlalia.local_image_provider.UriPathResolver

import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppPiecesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartRunsYoutubeDlInitAndLogsItsFailure() {
        // Robolectric gives the app no nativeLibraryDir, so the library's init throws; the update never starts.
        for (i in 0..200) {
            // Polls for up to 201 rounds of main-looper work plus 10 ms, waiting for the init
            // error to be logged.
            if (ShadowLog.getLogsForTag("initYoutubeDL error STATUS").isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(ShadowLog.getLogsForTag("initYoutubeDL error STATUS").isNotEmpty())
        // The absence of any updateYoutubeDL log tag shows that the update step was skipped after
        // the failed init.
        assertTrue(ShadowLog.getLogs().none { it.tag.startsWith("updateYoutubeDL") })
    }

    /** Answers each query with one _data row made of the URI's path and the first selection argument; "gone" has no row. */
    class DataProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { if (uri.lastPathSegment != "gone") addRow(arrayOf("/data${uri.path}" + (args?.let { "/" + it[0] } ?: ""))) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    @Test
    fun getPathResolvesEachKindOfUri() {
        // Registers DataProvider under the authorities the resolver queries: media for media
        // documents, downloads for download ids and files.test for plain content URIs.
        for (a in listOf("media", "downloads", "files.test")) Robolectric.setupContentProvider(DataProvider::class.java, a)
        // Makes the three document authorities resolve as document providers, so the built URIs
        // are recognised as document URIs.
        for (a in listOf("externalstorage", "providers.downloads", "providers.media")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
                ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "com.android.$a.documents" } })
        }
        fun path(uri: String) = UriPathResolver.getPath(app, Uri.parse(uri))
        fun doc(a: String, id: String) = UriPathResolver.getPath(app, DocumentsContract.buildDocumentUri("com.android.$a.documents", id))
        assertEquals("/sdcard/a.jpg", path("file:///sdcard/a.jpg"))
        assertEquals("/data/pics/a.jpg", path("content://files.test/pics/a.jpg"))
        // When the provider returns no row, the result is null rather than an exception.
        assertNull(path("content://files.test/pics/gone"))
        assertEquals("abc.jpg", path("content://com.google.android.apps.photos.content/0/abc.jpg"))
        assertEquals("${Environment.getExternalStorageDirectory()}/DCIM/a.jpg", doc("externalstorage", "primary:DCIM/a.jpg"))
        // Only the primary volume maps to external storage; any other volume id gives null.
        assertNull(doc("externalstorage", "1234-ABCD:DCIM/a.jpg"))
        assertEquals("/sdcard/Download/x.pdf", doc("providers.downloads", "raw:/sdcard/Download/x.pdf"))
        assertEquals("/data/public_downloads/7", doc("providers.downloads", "7"))
        assertNull(doc("providers.downloads", "msf:7"))
        // The document type image queries the images table, while video and audio keep their own
        // names.
        assertEquals(listOf("images", "video", "audio").map { "/data/external/$it/media/42" },
            listOf("image", "video", "audio").map { doc("providers.media", "$it:42") })
        assertNull(doc("providers.media", "document:42"))
    }

    @Test
    fun mainThreadResultDeliversOnTheMainLooper() {
        val calls = mutableListOf<String>()
        fun on(call: String) { calls += "$call ${Looper.myLooper() == Looper.getMainLooper()}" }
        val result = MainThreadResult(object : MethodChannel.Result {
            override fun success(result: Any?) = on("success $result")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = on("error $errorCode $errorMessage $errorDetails")
            override fun notImplemented() = on("notImplemented")
        })
        // All three calls come from a worker thread that join waits on, so at this point they can
        // only have been posted.
        thread { result.success(1); result.error("E", "m", 2); result.notImplemented() }.join()
        // Nothing has run before the main looper is idled, which shows delivery is posted rather
        // than direct.
        assertTrue(calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Each entry ends in true, so every callback ran on the main looper, in call order.
        assertEquals(listOf("success 1 true", "error E m 2 true", "notImplemented true"), calls)
    }

    /** Glide finds the module through the registration its annotation processor generates. */
    @Test
    fun glideRequestsCarryTheModulesOptions() {
        val request = Glide.with(app).load("file:///sdcard/a.jpg")
        // ALL caches both the original data and the transformed results on disk.
        assertEquals(DiskCacheStrategy.ALL, request.diskCacheStrategy)
        assertTrue(request.signature is ObjectKey)
    }
}
