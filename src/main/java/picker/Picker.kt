package picker

import android.media.ExifInterface
import com.getcapacitor.JSObject
import java.io.InputStream

/** What a pick gives: the data sent to the page, or null when no file was found. */
data class PickResult(
    val data: JSObject?,
    val isTooLarge: Boolean = false,
)

object ExifReader {
    fun read(input: InputStream): ExifInterface = ExifInterface(input)
}

/** The API guard called before EXIF is read; ExifInterface(InputStream) needs nothing more. */
object ExifSupport {
    fun init() {}
}
