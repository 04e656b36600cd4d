// Stand-in for a video-compression library that no registry serves: the same calls, handing the
// work on to the served com.otaliastudios:transcoder.
package compression

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

data class CompressionOptions(val videoBitrateInMbps: Float)

sealed class CompressionResult {
    class Success(private val path: String) : CompressionResult() {
        fun path(): String = path
    }

    class Failure(val message: String) : CompressionResult()
}

object MediaCompressor {
    /**
     * Re-encodes the video at srcUri into destPath at the options' bitrate and waits for it. Only a
     * file that was really transcoded is a Success. No streamable copy is made: streamableFile is
     * not used. Cancelling the caller cancels the transcoding.
     */
    suspend fun compress(
        index: Int,
        context: Context,
        srcUri: Uri,
        destPath: String,
        streamableFile: String?,
        options: CompressionOptions,
    ): CompressionResult {
        val outcome = CompletableFuture<CompressionResult>()
        val listenerThread = HandlerThread("MediaCompressor-$index").apply { start() }
        val transcoding =
            Transcoder
                .into(destPath)
                .addDataSource(context, srcUri)
                .setVideoTrackStrategy(
                    DefaultVideoStrategy.Builder().bitRate((options.videoBitrateInMbps * 1_000_000).toLong()).build(),
                ).setListenerHandler(Handler(listenerThread.looper))
                .setListener(
                    object : TranscoderListener {
                        override fun onTranscodeProgress(progress: Double) {}

                        override fun onTranscodeCompleted(successCode: Int) {
                            outcome.complete(
                                if (successCode == Transcoder.SUCCESS_TRANSCODED) {
                                    CompressionResult.Success(destPath)
                                } else {
                                    CompressionResult.Failure("compression not needed")
                                },
                            )
                        }

                        override fun onTranscodeCanceled() {
                            outcome.complete(CompressionResult.Failure("compression canceled"))
                        }

                        override fun onTranscodeFailed(exception: Throwable) {
                            outcome.complete(CompressionResult.Failure(exception.toString()))
                        }
                    },
                ).transcode()
        try {
            return outcome.await()
        } finally {
            transcoding.cancel(true)
            listenerThread.quitSafely()
        }
    }
}
