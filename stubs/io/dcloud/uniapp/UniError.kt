// Stand-in for the app runtime's io.dcloud.uniapp error types that RecordFrameFail builds on.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override open var errCode: Number = 0
    override var errMsg: String = ""
}
