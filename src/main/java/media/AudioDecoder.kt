/*
 * Decodes a file's first audio track with MediaExtractor and MediaCodec, mixes each decoded block
 * down to one channel of floats, and streams the blocks through an AudioResampler that hands its
 * output to onSamples. One loop both feeds compressed samples into the codec and drains decoded
 * output, and it checks the cancel signal on every round. If the format carries a duration,
 * onDuration gets it once before decoding starts. The codec and extractor are released in finally,
 * whether decoding finishes, fails or is cancelled.
 */
package media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.asr.AudioResampler
import audio.CancelSignal
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import video.dub.VideoTranslatePlugin

/** Decodes a file's first audio track to 16 kHz mono floats. */
object AudioDecoder {
    fun decode(file: File, cancelSignal: CancelSignal, onDuration: (Double) -> Unit, onSamples: (FloatArray) -> Unit) {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(file.path)
            val track = VideoTranslatePlugin.findTrackIndex(extractor, "audio/")
            // The file is refused with IOException when findTrackIndex gives a negative index.
            if (track < 0) throw IOException("Аудио трек жоқ")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // KEY_DURATION is in microseconds, so dividing by 1e6 gives seconds; for example,
            // 2_500_000 becomes 2.5.
            if (format.containsKey(MediaFormat.KEY_DURATION)) onDuration(format.getLong(MediaFormat.KEY_DURATION) / 1e6)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // The codec is stored before configure, so finally releases it even if configure or
            // start throws.
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()
            // These values come from the container format; an INFO_OUTPUT_FORMAT_CHANGED below can
            // replace them before any samples are read.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var floatPcm = false
            // Made at the first samples, so that a rate the decoder reports before them is used.
            var resampler: AudioResampler? = null
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                // Cancellation ends the loop as IllegalStateException, and the finally block still
                // releases the codec and extractor.
                if (cancelSignal.isCancelled()) throw IllegalStateException("Тану тоқтатылды.")
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10000L)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index)!!
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        // readSampleData gives a negative size at the end of the track; that
                        // buffer is queued empty with the end-of-stream flag, so the codec can
                        // send out its last output.
                        inputDone = size < 0
                        codec.queueInputBuffer(index, 0, maxOf(size, 0), if (inputDone) 0L else extractor.sampleTime,
                            if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        if (!inputDone) extractor.advance()
                    }
                }
                // Each dequeue waits at most 10 ms, so the cancel check comes round again soon
                // even when a side is stalled.
                val index = codec.dequeueOutputBuffer(info, 10000L)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val output = codec.outputFormat
                    sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // Output is read as 16-bit shorts unless the PCM encoding key is present and
                    // equal to 4.
                    floatPcm = output.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        output.getInteger(MediaFormat.KEY_PCM_ENCODING) == 4
                } else if (index >= 0) {
                    if (info.size > 0) {
                        // duplicate() gives the buffer its own position and limit, and it resets
                        // byte order to big-endian, so little-endian has to be set again here.
                        val pcm = codec.getOutputBuffer(index)!!.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                        pcm.position(info.offset)
                        pcm.limit(info.offset + info.size)
                        // Channels are averaged into one; shorts are scaled into [-1, 1).
                        val samples = FloatArray(pcm.remaining() / ((if (floatPcm) 4 else 2) * channels)) {
                            var sum = 0.0
                            repeat(channels) { sum += if (floatPcm) pcm.getFloat().toDouble() else pcm.getShort() / 32768.0 }
                            (sum / channels).toFloat()
                        }
                        val target = resampler ?: AudioResampler(sampleRate, onSamples).also { resampler = it }
                        target.push(samples)
                    }
                    // Every output buffer, empty or not, goes back to the codec; without this the
                    // decoder would run out of output buffers.
                    codec.releaseOutputBuffer(index, false)
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
            // This runs once after the last block; it is skipped if no non-empty output ever
            // arrived, because the resampler is then never made.
            resampler?.resample(true)
        } finally {
            // stop can throw if the codec never started; runCatching makes sure release still
            // runs.
            decoder?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }
}
