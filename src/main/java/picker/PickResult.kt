package picker

import com.getcapacitor.JSObject

/** What a pick gives: the data sent to the page, or null when no file was found. */
data class PickResult(
    val data: JSObject?,
    val isTooLarge: Boolean = false,
)
