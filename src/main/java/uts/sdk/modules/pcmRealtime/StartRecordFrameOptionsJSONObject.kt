/*
 * JS-side counterpart of the native options, holding UTSCallback handles.
 * startRecordFrameStreamByJs copies its numbers and wraps each callback.
 */
package uts.sdk.modules.pcmRealtime

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartRecordFrameOptionsJSONObject : UTSJSONObject() {
    open var sampleRate: Number? = null
    open var channels: Number? = null
    open var frameSize: Number? = null
    open var iosAudioSessionPreset: String? = null
    /**
     * The property is lateinit and is read only when a frame is delivered, so if it was never set,
     * the error appears on the recording thread.
     */
    open lateinit var onFrame: UTSCallback
    open var onStart: UTSCallback? = null
    open var onStop: UTSCallback? = null
    open var onError: UTSCallback? = null
}
