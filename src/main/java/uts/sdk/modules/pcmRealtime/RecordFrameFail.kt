/*
 * The error type passed to onError, an IUniError whose code is a number.
 */
package uts.sdk.modules.pcmRealtime

import io.dcloud.uniapp.IUniError

interface RecordFrameFail : IUniError {
    override var errCode: Number
}
