/*
 * Lets a web page pick one image or video through a Capacitor plugin and returns it as a base64
 * data URL. pickMedia opens a system picker, and pickFilesResult passes its result to
 * handleCallResult, which runs createPickFilesResult in a coroutine held in job. Images are
 * rotated according to EXIF and re-encoded as JPEG. A video first resolves the call with a JPEG
 * thumbnail, then is compressed into a cache file and read back. The outcome, or an error, goes to
 * listeners as a "compressionResult" event, and cancelCompression uses job to stop work that is
 * still running.
 */
package plugins.mediapicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import compression.CompressionOptions
import compression.CompressionResult
import compression.MediaCompressor
import picker.PickResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

@CapacitorPlugin(
    name = "MediaPickerPlugin",
    permissions = [
        Permission(
            alias = MediaPickerPlugin.ANDROID_MEDIA,
            strings = [android.Manifest.permission.READ_EXTERNAL_STORAGE],
        ),
    ],
)
class MediaPickerPlugin : Plugin() {
    /**
     * Holds the one running pick job; handleCallResult reads it to refuse overlapping picks, and
     * cancelCompression clears it.
     */
    private var job: Job? = null

    /**
     * getOrientation opens the URI a second time to read EXIF, so the content must be readable
     * again. An orientation of 0 returns the same bitmap; 90, 180 or 270 returns a new rotated
     * copy.
     */
    fun correctOrientation(
        bitmap: Bitmap,
        data: Uri,
    ): Bitmap {
        val orientation = getOrientation(data)
        if (orientation != 0) {
            val matrix = Matrix()
            matrix.postRotate(orientation.toFloat())
            return transform(bitmap, matrix)
        }
        return bitmap
    }

    private suspend fun createPickFilesResult(
        data: Intent,
        call: PluginCall,
    ): PickResult =
        withContext(Dispatchers.Default) {
            // The picker's result does not carry the request's extras, so photoQuality comes from
            // the call. Defaults to 100, the highest JPEG quality, when it is absent.
            val quality = call.getInt("photoQuality", 100)!!
            val pickResult = PickResult(data = null)
            // A result intent with no data URI, or a URI whose type the resolver cannot report,
            // gives a result with null data, which handleCallResult reports as "no file found".
            var uri = data.data ?: return@withContext pickResult
            val mimeType =
                context.contentResolver.getType(uri) ?: return@withContext pickResult

            var byteArray: ByteArray?
            val newMimeType: String
            // Every image is rotated and then re-encoded as JPEG at the requested quality,
            // whatever its source format. An image that cannot be decoded yields a result with no data.
            if (mimeType.startsWith("image")) {
                newMimeType = "image/jpeg"
                val bitmap =
                    context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                        ?: return@withContext pickResult
                val finalBitmap = correctOrientation(bitmap, uri)
                val baos = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

                byteArray = baos.toByteArray()
            } else {
                newMimeType = mimeType
                val randomInt = Math.random().roundToInt()
                // createTempFile creates an empty file in the cache directory; this path is
                // deleted further down whatever the compression outcome.
                val newFilePath = File.createTempFile("temp_file", "mp4", context.cacheDir).path
                val compressionConfig = CompressionOptions(videoBitrateInMbps = 3.1f)
                val thumbnailReader = MediaMetadataRetriever()
                thumbnailReader.setDataSource(context, uri)
                val frameAtTime =
                    thumbnailReader.frameAtTime
                // The retriever is released before compression starts. If no frame is found,
                // frameAtTime is null and baos stays empty, so the thumbnail data URL carries no
                // image bytes.
                thumbnailReader.release()
                val baos = ByteArrayOutputStream()
                frameAtTime?.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                byteArray = baos.toByteArray()
                val thumbnailResult =
                    PickResult(
                        data =
                        JSObject().apply {
                            put("dataUrl", getDataUrl(byteArray, "image/jpeg"))
                            put("isThumbnail", true)
                        },
                        isTooLarge = byteArray.size > MAX_FILE_SIZE,
                    )
                // Resolve the call with the thumbnail before the video is compressed
                call.resolve(thumbnailResult.data)

                val result =
                    MediaCompressor.compress(
                        randomInt,
                        context,
                        uri,
                        newFilePath,
                        null,
                        compressionConfig,
                    )

                // On failure uri still points at the picked video, so the original uncompressed
                // bytes are read and returned.
                if (result is CompressionResult.Success) {
                    val file = File(result.path())
                    uri = Uri.fromFile(file)
                }
                // readBytes returns null when the resolver gives no stream, and that null becomes
                // a result with null data below.
                byteArray = readBytes(uri)
                // The bytes are read, so the temp output and the compressed copy are deleted.
                File(newFilePath).delete()
                if (result is CompressionResult.Success) File(result.path()).delete()
            }
            // isTooLarge compares raw bytes, not the longer base64 text. For example, a file of
            // 16777217 bytes is flagged, while one of exactly MAX_FILE_SIZE passes even though its
            // data URL is about a third longer.
            return@withContext if (byteArray == null) {
                pickResult
            } else {
                PickResult(
                    data =
                    JSObject().apply {
                        put("dataUrl", getDataUrl(byteArray, newMimeType))
                    },
                    isTooLarge = byteArray.size > MAX_FILE_SIZE,
                )
            }
        }

    fun getDataUrl(
        byteArray: ByteArray,
        mimeType: String,
    ): String {
        // NO_WRAP keeps the base64 on a single line, so the data URL has no line breaks; every
        // three input bytes become four characters.
        val encodedString =
            android.util.Base64.encodeToString(
                byteArray,
                android.util.Base64.NO_WRAP,
            )
        return "data:$mimeType;base64,$encodedString"
    }

    private fun getOrientation(uri: Uri): Int =
        context.contentResolver.openInputStream(uri)!!.use { input ->
            val exifInterface =
                ExifInterface(input)
            // A missing tag reads as the default 1 (NORMAL). Mirrored and other orientations fall
            // to the else branch, so those images are left unrotated.
            when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_NORMAL -> 0
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }

    private fun handleCallResult(
        call: PluginCall,
        data: Intent,
    ) {
        // Only one pick is processed at a time. A result that arrives while a job is active is
        // rejected and reported as an error event instead.
        if (job?.isActive == true) {
            call.reject("Compression already running")
            val compressionResultPayload =
                JSObject().apply { put("ERROR", "Compression already running") }
            notifyListeners("compressionResult", compressionResultPayload)
        } else {
            // Launched on Main so notifyListeners runs there. Decoding and compression switch to
            // Dispatchers.Default inside createPickFilesResult. A video call is already resolved
            // with its thumbnail; any other call is answered here, before its event.
            job =
                GlobalScope.launch(Dispatchers.Main) {
                    val result =
                        createPickFilesResult(data, call)
                    // Size is checked first, so an oversized file is rejected and its data is
                    // never sent to listeners.
                    if (result.isTooLarge) {
                        if (!call.isReleased) call.reject("file too large")
                        val compressionResultPayload =
                            JSObject().apply { put("ERROR", "file too large") }
                        notifyListeners("compressionResult", compressionResultPayload)
                    } else if (result.data == null) {
                        if (!call.isReleased) call.reject("no file found")
                        val compressionResultPayload =
                            JSObject().apply { put("ERROR", "no file found") }
                        notifyListeners("compressionResult", compressionResultPayload)
                    } else {
                        // The call is resolved without data, so the data URL reaches the page only
                        // through the compressionResult event.
                        if (!call.isReleased) call.resolve()
                        notifyListeners("compressionResult", result.data)
                    }
                }
        }
    }

    private fun pickFiles(call: PluginCall) {
        // getBoolean can return null, so the elvis operator makes the fallback false.
        val includeVideos = call.getBoolean("includeVideos", false) ?: false
        val photoQuality = call.getInt("photoQuality", 100)
        val intent = Intent(Intent.ACTION_PICK)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)

        // The single type string holds both patterns, while EXTRA_MIME_TYPES lists them one per
        // entry for pickers that read that extra.
        if (includeVideos) {
            intent.type = "image/* video/*"
        } else {
            intent.type = "image/*"
        }
        intent.putExtra("quality", photoQuality)
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            if (includeVideos) arrayOf("image/*", "video/*") else arrayOf("image/*"),
        )
        // "pickFilesResult" names the @ActivityCallback method below, which Capacitor calls with
        // this call when the picker returns, so the two names must stay the same.
        startActivityForResult(call, intent, "pickFilesResult")
    }

    @PluginMethod
    fun pickMedia(call: PluginCall) {
        // Any exception thrown while building or starting the intent rejects the call with its
        // message.
        try {
            pickFiles(call)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun cancelCompression(call: PluginCall) {
        // Coroutine cancellation is cooperative, so the work inside createPickFilesResult only
        // stops at a suspension point. Setting job to null lets the next pick start at once.
        job?.cancel()
        job = null

        call.resolve()
    }

    @ActivityCallback
    private fun pickFilesResult(
        call: PluginCall?,
        result: ActivityResult,
    ) {
        try {
            // A missing call, or an OK result without an intent, ends here without resolving or
            // rejecting. Result codes other than OK and CANCELED do the same. A cancel is
            // rejected whether or not an intent came back.
            if (call == null) return

            if (result.resultCode == Activity.RESULT_OK) {
                handleCallResult(call, result.data ?: return)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                call.reject("User canceled")
            }
        } catch (e: Exception) {
            call!!.reject(e.message)
        }
    }

    /**
     * Reads the whole stream into memory, and returns null when the resolver gives no stream.
     */
    fun readBytes(uri: Uri): ByteArray? =
        context.contentResolver.openInputStream(uri)?.use { stream ->
            stream.buffered().readBytes()
        }

    private fun transform(
        original: Bitmap,
        matrix: Matrix,
    ): Bitmap {
        // The last argument turns on filtering during the transform; for 90 or 270 degrees the new
        // bitmap has its width and height swapped.
        return Bitmap.createBitmap(
            original,
            0,
            0,
            original.width,
            original.height,
            matrix,
            true,
        )
    }

    companion object {
        const val ANDROID_MEDIA = "androidMedia"
        const val ANDROID_13_MEDIA = "android13Media"
        const val ANDROID_14_MEDIA = "android14Media"
        /**
         * Compared with raw byte counts in createPickFilesResult, using a strict greater-than
         * test.
         */
        const val MAX_FILE_SIZE = 16777216
        const val FILE_TOO_LARGE = 1
        const val FILE_ERROR = 2
    }
}
