/*
 * Unit tests of the plug-in's frame stream and permission functions against a shadow microphone
 * whose reads are numbered. Callbacks put frames, fails and a "stop" marker on a blocking queue
 * that take() polls with a 5 s limit, and counters tally onStart and onStop. Fails also go to a
 * list for direct checks. After each test, end() stops the stream and joins its thread, so the
 * next test begins with none running.
 */
package uts.sdk.modules.pcmRealtime

import android.media.AudioRecord
import android.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PcmRealtimeTest {
    /**
     * Blocking and thread-safe because frames arrive from the audio thread; take() sees the
     * callbacks in the order they ran.
     */
    private val events = LinkedBlockingQueue<Any>()
    private val fails = CopyOnWriteArrayList<RecordFrameFail>()
    private var starts = 0
    private var stops = 0
    /**
     * Set by the source provider to the AudioRecord the plug-in built, so tests can check its
     * state and channel count.
     */
    private var recorder: AudioRecord? = null

    /**
     * The microphone: each read fills the buffer with its own index, or gives the read's result. As on
     * a device, a read that stop's release ends fails.
     */
    private fun mic(result: (Int) -> Int = { it }) {
        // One counter for every source this provider creates, so numbering goes on across a
        // restart within a test.
        var reads = 0
        ShadowAudioRecord.setSourceProvider { record ->
            recorder = record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(2)
                    // The fill comes before the state check, so even a failing read numbers its
                    // buffer: 1 for the first read, 2 for the second.
                    data.fill((++reads).toByte(), offset, offset + size)
                    if (record.state == AudioRecord.STATE_UNINITIALIZED) return AudioRecord.ERROR_INVALID_OPERATION
                    // The result function is reached only while the recorder is still initialized.
                    return result(size)
                }
            }
        }
    }

    /**
     * sampleRate is the first positional option and the rest keep their defaults; onStop also
     * queues "stop" so its order after a fail can be checked.
     */
    private fun start(sampleRate: Number? = null) =
        startRecordFrameStream(StartRecordFrameOptions(sampleRate,
            onFrame = { events.add(it) }, onStart = { starts++ }, onStop = { stops++; events.add("stop") },
            onError = { fails.add(it); events.add(it) }))

    /**
     * The !! turns a 5 s timeout into a failure instead of a null.
     */
    private fun take(): Any = events.poll(5, TimeUnit.SECONDS)!!

    @After
    fun end() {
        // Read before stopping, so the join waits on the thread that was running.
        val thread = audioThread
        stopRecordFrameStream()
        thread?.join(5000)
    }

    @Test
    fun recordHandsEachReadToOnFrameWithTheDefaults() {
        mic()
        // Taken before start so the frame's timestamp can be bounded on both sides.
        val before = System.currentTimeMillis()
        start()
        val frame = take() as RecordFrameEvent
        // The shadow's min buffer size at 16000 Hz, 16-bit is 8000 bytes, more than the 3200 default.
        assertEquals(8000, frame.byteLength)
        // The first read filled all 8000 bytes with 1, encoded without line breaks.
        assertEquals(Base64.encodeToString(ByteArray(8000) { 1 }, Base64.NO_WRAP), frame.pcmBase64)
        assertEquals(listOf(16000, 1), listOf(frame.sampleRate, frame.channels))
        assertTrue(frame.timestamp.toLong() in before..System.currentTimeMillis())
        assertEquals(1, starts)
        assertEquals(1, recorder!!.channelCount)
        val second = take() as RecordFrameEvent
        // The second frame comes from the second read, so its bytes are 2.
        assertEquals(2.toByte(), Base64.decode(second.pcmBase64, Base64.NO_WRAP)[0])
    }

    @Test
    fun stopReleasesTheRecorderRunsOnStopOnceAndAllowsAStartAgain() {
        mic()
        start()
        take()
        val thread = audioThread!!
        stopRecordFrameStream()
        // A second stop must do nothing: stops stays 1.
        stopRecordFrameStream()
        assertEquals(1, stops)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder!!.state)
        assertNull(audioRecord)
        // Started again at once: the old thread, still in its read, leaves the new stream alone.
        start()
        // The old thread has to end without calling onStop again or reporting a fail, as the next
        // asserts check.
        thread.join(5000)
        assertEquals(listOf(false, 1), listOf(thread.isAlive, stops))
        assertTrue(fails.isEmpty())
        // Drops whatever is queued, so the next take is expected to return a frame of the new
        // stream.
        events.clear()
        assertTrue(take() is RecordFrameEvent)
        assertEquals(2, starts)
    }

    @Test
    fun startWhileRunningFailsWith9010001() {
        mic()
        start()
        // The rejected start reports through onError before it returns, since fails is checked at
        // once.
        start()
        val fail = fails.single()
        assertEquals("pcm-realtime", fail.errSubject)
        assertEquals(9010001, fail.errCode)
        assertEquals("record stream already started", fail.errMsg)
        // A fail built from code 1 alone carries an empty message.
        assertEquals("", RecordFrameFailImpl(1).errMsg)
    }

    @Test
    fun aFailedReadReports9010005ThenStopsOnce() {
        // Every read returns ERROR_INVALID_OPERATION, whose raw value, -3, appears in the message.
        mic { AudioRecord.ERROR_INVALID_OPERATION }
        start()
        val fail = take() as RecordFrameFail
        assertEquals(9010005, fail.errCode)
        assertEquals("AudioRecord read failed: -3", fail.errMsg)
        // "stop" comes after the fail, so onStop runs after onError.
        assertEquals("stop", take())
        audioThread?.join(5000)
        assertEquals(1, stops)
        // Once the failed thread has ended, a new start succeeds.
        start()
        assertEquals(2, starts)
    }

    @Test
    fun impossibleSampleRatesFailWith9010004() {
        mic()
        // At 2 Hz the minimum buffer size comes back as -2, which the plug-in reports as is.
        start(2)
        assertEquals("invalid minBufferSize: -2", fails.single().errMsg)
        // At 1,000,000 Hz the failure is an exception whose toString begins the message.
        start(1_000_000)
        assertEquals(9010004, fails[1].errCode)
        assertTrue(fails[1].errMsg, fails[1].errMsg.startsWith("java.lang.IllegalArgumentException"))
        // Neither failure calls onStart, and the valid start below shows they left no stream
        // behind.
        assertEquals(0, starts)
        start()
        assertEquals(1, starts)
    }

    @Test
    fun permissionIsGranted() {
        assertEquals("granted", getRecordPermissionStatus())
        var answer: Pair<Boolean, String>? = null
        // The callback runs before requestRecordPermission returns, since answer is checked right
        // after.
        requestRecordPermission { granted, status -> answer = granted to status }
        assertEquals(true to "granted", answer)
    }

    @Test
    fun theJsBridgeRecordsStopsAndAnswersPermission() {
        mic()
        val options = StartRecordFrameOptionsJSONObject()
        options.sampleRate = 8000
        options.channels = 2
        // Above the minimum buffer size, so each frame is exactly 10000 bytes.
        options.frameSize = 10000
        options.onFrame = js { events.add(it[0]) }
        options.onStart = js { starts++ }
        options.onStop = js { stops++ }
        options.onError = js { fails.add(it[0] as RecordFrameFail) }
        startRecordFrameStreamByJs(options)
        val frame = take() as RecordFrameEvent
        assertEquals(listOf(10000, 8000, 2), listOf(frame.byteLength, frame.sampleRate, frame.channels))
        // The channels option reaches the AudioRecord itself.
        assertEquals(2, recorder!!.channelCount)
        startRecordFrameStreamByJs(options)
        assertEquals(9010001, fails.single().errCode)
        val thread = audioThread!!
        stopRecordFrameStreamByJs()
        thread.join(5000)
        assertEquals(1 to 1, starts to stops)

        assertEquals("granted", getRecordPermissionStatusByJs())
        val answers = CopyOnWriteArrayList<List<Any?>>()
        val callback = js { answers.add(it.toList()) }
        requestRecordPermissionByJs(callback)
        // After the first call, fnJS holds the wrapper; the second call must reuse that same
        // object.
        val wrapper = callback.fnJS
        requestRecordPermissionByJs(callback)
        assertTrue(wrapper != null && wrapper === callback.fnJS)
        // Both requests answer (true, "granted") before returning.
        assertEquals(listOf(listOf(true, "granted"), listOf(true, "granted")), answers)
    }
}
