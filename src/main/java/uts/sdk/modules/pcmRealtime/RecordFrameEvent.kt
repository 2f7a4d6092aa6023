/*
 * Carries one captured PCM chunk as Base64 text together with its byte count, format and capture
 * time in milliseconds from Date.now(). normalizeFrameEvent builds one for each read that returns
 * bytes.
 */
package uts.sdk.modules.pcmRealtime

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordFrameEvent : UTSObject {
    @JsonNotNull
    open var pcmBase64: String
    @JsonNotNull
    open var byteLength: Number
    @JsonNotNull
    open var sampleRate: Number
    @JsonNotNull
    open var channels: Number
    @JsonNotNull
    open var timestamp: Number

    constructor(
        pcmBase64: String,
        byteLength: Number,
        sampleRate: Number,
        channels: Number,
        timestamp: Number
    ) : super() {
        this.pcmBase64 = pcmBase64
        this.byteLength = byteLength
        this.sampleRate = sampleRate
        this.channels = channels
        this.timestamp = timestamp
    }
}
