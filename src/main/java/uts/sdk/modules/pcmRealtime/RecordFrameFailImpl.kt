/*
 * Builds onError values with the "pcm-realtime" subject and a message that falls back to the code
 * table. For example, code 9010001 with no message gets "record stream already started"; an
 * unknown code with no message gets an empty string.
 */
package uts.sdk.modules.pcmRealtime

import io.dcloud.uniapp.UniError

open class RecordFrameFailImpl : UniError, RecordFrameFail {
    constructor(errCode: Number, errMsg: String? = null) : super() {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        this.errMsg = errMsg ?: RecordFrameErrors.get(errCode) ?: ""
    }

    override lateinit var errCode: Number
}
