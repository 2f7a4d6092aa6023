/*
 * Native options for startRecordFrameStream. Null numbers fall back to 16000 Hz, 1 channel and
 * 3200 bytes, and a channels value above 1 selects stereo. Only onFrame is required.
 */
package uts.sdk.modules.pcmRealtime

import io.dcloud.uts.UTSObject

open class StartRecordFrameOptions(
    open var sampleRate: Number? = null,
    open var channels: Number? = null,
    open var frameSize: Number? = null,
    open var iosAudioSessionPreset: String? = null,
    open var onFrame: (frame: RecordFrameEvent) -> Unit,
    open var onStart: (() -> Unit)? = null,
    open var onStop: (() -> Unit)? = null,
    open var onError: ((error: RecordFrameFail) -> Unit)? = null
) : UTSObject()
