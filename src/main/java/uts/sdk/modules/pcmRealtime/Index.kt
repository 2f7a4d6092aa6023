/*
 * Captures microphone audio as 16-bit PCM on a background thread and hands each chunk read to the
 * caller as a Base64 frame event. Start builds an AudioRecord from the options and their defaults,
 * then publishes it with the onStop callback in module-level state and spawns the reading thread.
 * Stop clears that state under a lock, releases the recorder and then fires onStop. Either the
 * caller or the reading thread may trigger stop. Only one session runs at a time. The ByJs
 * functions adapt JS-side options and callbacks onto the native entry points.
 */
package uts.sdk.modules.pcmRealtime

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.util.Arrays

/**
 * Set as errSubject on every error built by RecordFrameFailImpl.
 */
val UniErrorSubject: String = "pcm-realtime"

/**
 * Fallback messages, looked up by code when RecordFrameFailImpl is given no message.
 */
val RecordFrameErrors: Map<Number, String> = Map<Number, String>(
    _uA(
        _uA(9010001, "record stream already started"),
        _uA(9010002, "record stream is not running"),
        _uA(9010003, "record permission denied or unavailable"),
        _uA(9010004, "failed to initialize native recorder"),
        _uA(9010005, "native recorder runtime error")
    )
)

/**
 * Read by the reading thread on every loop pass; volatile so that it sees a cleared or replaced
 * recorder.
 */
@Volatile
var audioRecord: AudioRecord? = null
var audioThread: Thread? = null
@Volatile
var recordRunning: Boolean = false
/**
 * onStop of the current session; clearRecordingState hands it out and nulls it, so stopInternal
 * invokes it once per session.
 */
var stopCallback: (() -> Unit)? = null

fun normalizeFrameEvent(pcmBase64: String, byteLength: Number, sampleRate: Number, channels: Number, timestamp: Number): RecordFrameEvent {
    return RecordFrameEvent(
        pcmBase64,
        byteLength,
        sampleRate,
        channels,
        timestamp
    );
}

/**
 * Stop and release are in separate try blocks, so a failing stop, such as on a recorder that never
 * started, still lets release run; both errors are dropped.
 */
fun releaseRecorder(recorder: AudioRecord?) {
    if (recorder != null) {
        try {
            recorder.stop();
        } catch (stopError: Throwable) {}
        try {
            recorder.release();
        } catch (releaseError: Throwable) {}
    }
}

/**
 * Returns the previous onStop rather than calling it, so that stopInternal can release the
 * recorder first.
 */
fun clearRecordingState(): (() -> Unit)? {
    val callback = stopCallback;
    recordRunning = false;
    audioRecord = null;
    audioThread = null;
    stopCallback = null;
    return callback;
}

fun startRecordFrameStream(options: StartRecordFrameOptions) {
    if (recordRunning) {
        options.onError?.invoke(RecordFrameFailImpl(9010001));
        return;
    }

    // Defaults are 16000 Hz, mono and 3200 bytes; at 16000 Hz mono 16-bit that is 32000 bytes per
    // second, so 3200 bytes is about 100 ms of audio.
    val sampleRate = (options.sampleRate ?: 16000) as Int;
    val channels = (options.channels ?: 1) as Int;
    val frameSize = (options.frameSize ?: 3200) as Int;
    val channelConfig = if (channels > 1) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
    val encoding = AudioFormat.ENCODING_PCM_16BIT;
    val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
    // getMinBufferSize returns a negative error code for unsupported parameter combinations.
    if (minBufferSize <= 0) {
        options.onError?.invoke(RecordFrameFailImpl(9010004, "invalid minBufferSize: ${minBufferSize}"));
        return;
    }

    // Each read asks for bufferSize bytes. If getMinBufferSize gave 1280, reads ask for 3200
    // bytes; if it exceeded frameSize, frames grow to that size.
    val bufferSize = Math.max(minBufferSize, frameSize) as Int;

    try {
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
        // The constructor can return without throwing yet leave the recorder uninitialized, so the
        // state has to be checked.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            options.onError?.invoke(RecordFrameFailImpl(9010004, "AudioRecord init failed"));
            return;
        }

        // State is published before the thread starts, so the thread's identity check passes from
        // its first pass.
        audioRecord = recorder;
        stopCallback = options.onStop;
        recordRunning = true;
        recorder.startRecording();

        audioThread = Thread {
            val buffer = ByteArray(bufferSize);
            try {
                while (recordRunning) {
                    // The loop ends when stopInternal clears recordRunning or audioRecord, or when a
                    // later session has put its own recorder there.
                    if (audioRecord !== recorder) break;
                    val read = recorder.read(buffer, 0, bufferSize);
                    if (read > 0) {
                        // Copies only the bytes read, because the buffer is reused on the next
                        // read.
                        val data = Arrays.copyOf(buffer, read);
                        val pcmBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
                        options.onFrame(normalizeFrameEvent(pcmBase64, read, sampleRate, channels, Date.now()));
                    } else if (read < 0) {
                        // A read fails after stop releases the recorder. Errors are only reported
                        // while this session is still running.
                        if (recordRunning && audioRecord === recorder) {
                            options.onError?.invoke(RecordFrameFailImpl(9010005, "AudioRecord read failed: ${read}"));
                        }
                        break;
                    }
                }
            } catch (threadError: Throwable) {
                if (recordRunning && audioRecord === recorder) {
                    options.onError?.invoke(RecordFrameFailImpl(9010005, "${threadError}"));
                }
            } finally {
                // Runs on any loop exit, so onStop also fires after a read failure. If stop
                // already ran, this returns early, and a session started since is left running.
                stopInternal(recorder);
            }
        };
        audioThread!!.name = "pcm-realtime-audio-record";
        audioThread?.start();
        // Runs after the thread starts, so onFrame may already have been called before onStart.
        options.onStart?.invoke();
    } catch (error: Throwable) {
        // Reached if startRecording or thread start throws after state was published; the onStop
        // returned by clearRecordingState is dropped, so only onError fires.
        val failedRecorder = audioRecord;
        clearRecordingState();
        releaseRecorder(failedRecorder);
        options.onError?.invoke(RecordFrameFailImpl(9010004, "${error}"));
    }
}

fun stopRecordFrameStream() {
    stopInternal();
}

fun getRecordPermissionStatus(): String {
    return "granted";
}

fun requestRecordPermission(callback: (granted: Boolean, status: String) -> Unit) {
    callback(true, "granted");
}

/**
 * No-op when nothing is active, or when owner is given and is no longer the active recorder, so stop
 * from the caller and from the thread may both run. onStop is invoked only after the recorder is
 * released.
 */
@Synchronized
fun stopInternal(owner: AudioRecord? = null) {
    // Parsed as (not running and no recorder) or (owner given and owner differs), because && binds
    // before ||.
    if (!recordRunning && audioRecord == null || owner != null && owner !== audioRecord) {
        return;
    }

    // Captured before clearRecordingState nulls the shared field.
    val recorder = audioRecord;
    val callback = clearRecordingState();
    releaseRecorder(recorder);
    callback?.invoke();
}

/**
 * Each JS callback is looked up inside its wrapper when it fires, so optional callbacks that are
 * unset are skipped.
 */
fun startRecordFrameStreamByJs(options: StartRecordFrameOptionsJSONObject) {
    startRecordFrameStream(StartRecordFrameOptions(
        sampleRate = options.sampleRate,
        channels = options.channels,
        frameSize = options.frameSize,
        iosAudioSessionPreset = options.iosAudioSessionPreset,
        onFrame = { event: RecordFrameEvent ->
            options.onFrame(event);
        },
        onStart = {
            options.onStart?.invoke();
        },
        onStop = {
            options.onStop?.invoke();
        },
        onError = { fail: RecordFrameFail ->
            options.onError?.invoke(fail);
        }
    ));
}

fun stopRecordFrameStreamByJs() {
    stopRecordFrameStream();
}

fun getRecordPermissionStatusByJs(): String {
    return getRecordPermissionStatus();
}

fun requestRecordPermissionByJs(callback: UTSCallback) {
    // Reuse the cached native function wrapper of the JS callback, creating it on first use
    val fnJS = if (callback.fnJS != null) {
        callback.fnJS;
    } else {
        callback.fnJS = fun(granted: Boolean, status: String) {
            callback(granted, status);
        };
        callback.fnJS;
    };
    // Hands the cached wrapper to requestRecordPermission as a typed Kotlin function.
    requestRecordPermission(fnJS as (granted: Boolean, status: String) -> Unit);
}
