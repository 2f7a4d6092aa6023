// Stand-in for the app runtime's WeChat share module: WXEntryActivity's base, a plain Activity here.
package io.dcloud.share.mm

import android.app.Activity

open class AbsWXCallbackActivity : Activity()
