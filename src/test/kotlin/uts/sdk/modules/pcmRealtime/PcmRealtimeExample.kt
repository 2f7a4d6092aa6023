/*
 * Runs the plug-in's JS-bridge calls end to end against the shadow microphone, printing each
 * callback instead of asserting. A source provider plays the file named by -Dpcm in real time. The
 * test then asks for the permission status, requests permission and starts a frame stream with
 * options from system properties. A latch waits for the requested number of frames or an error,
 * and then the stream is stopped and its thread joined.
 */
package uts.sdk.modules.pcmRealtime

import io.dcloud.uts.UTSCallback
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** Wraps a Kotlin lambda in a UTSCallback, as the runtime's JS bridge does. */
internal fun js(block: (Array<out Any?>) -> Unit) = object : UTSCallback() {
    // The varargs arrive as one Array<out Any?> that is passed to block unchanged, and block's
    // Unit is returned.
    override fun invoke(vararg args: Any?): Any? = block(args)
}

/**
 * The plug-in's start: does what a page and the app runtime's JS bridge do, on Robolectric's
 * microphone. See README: mvn -q test -Dtest=PcmRealtimeExample -Dpcm=voice.raw -Dframes=3
 */
@RunWith(RobolectricTestRunner::class)
class PcmRealtimeExample {
    /**
     * Null when the property is absent, which leaves that option unset for the plug-in; a
     * non-integer value throws NumberFormatException.
     */
    private fun option(name: String) = System.getProperty(name)?.toInt()

    @Test
    fun run() {
        // The microphone plays -Dpcm from its start, then silence, at the recorder's own rate.
        val pcm = System.getProperty("pcm")?.let { FileInputStream(it) }
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Sleeps for as long as the bytes last at 16-bit samples, e.g. 3200 bytes at
                    // 16000 Hz mono is 3200*1000/32000 = 100 ms.
                    Thread.sleep(size * 1000L / (record.sampleRate * record.channelCount * 2))
                    // readNBytes returns fewer than size at the end of the file and 0 after it;
                    // with no -Dpcm nothing is read.
                    val read = pcm?.readNBytes(data, offset, size) ?: 0
                    // Zeroes the part the file did not fill, so each read reports a full buffer
                    // and plays silence after the file ends.
                    data.fill(0, offset + read, offset + size)
                    return size
                }
            }
        }

        println("permission status: ${getRecordPermissionStatusByJs()}")
        requestRecordPermissionByJs(js { println("permission request: granted=${it[0]} status=${it[1]}") })

        val frames = option("frames") ?: 3
        val done = CountDownLatch(1)
        var count = 0
        val options = StartRecordFrameOptionsJSONObject()
        options.sampleRate = option("sampleRate")
        options.channels = option("channels")
        options.frameSize = option("frameSize")
        options.onStart = js { println("onStart") }
        options.onFrame = js {
            val frame = it[0] as RecordFrameEvent
            // Frames past the requested count still raise count but are not printed, so the latch
            // is counted down only once.
            if (++count <= frames) {
                println("frame $count: byteLength=${frame.byteLength} sampleRate=${frame.sampleRate} " +
                    "channels=${frame.channels} timestamp=${frame.timestamp} pcmBase64=${frame.pcmBase64.take(32)}")
                if (count == frames) done.countDown()
            }
        }
        options.onError = js {
            val fail = it[0] as RecordFrameFail
            println("onError ${fail.errCode}: ${fail.errMsg}")
            // An error also releases the latch, so the test stops at once instead of waiting out
            // the timeout.
            done.countDown()
        }
        options.onStop = js { println("onStop") }
        startRecordFrameStreamByJs(options)

        // The timeout result is ignored: after 60 s the stream is stopped anyway.
        done.await(60, TimeUnit.SECONDS)
        // Read before stopping, so the join below waits on the thread that was running.
        val thread = audioThread
        stopRecordFrameStreamByJs()
        thread?.join(5000)
        pcm?.close()
    }
}
