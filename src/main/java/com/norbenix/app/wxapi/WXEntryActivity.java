/*
 * Declares an empty activity whose behavior comes wholly from AbsWXCallbackActivity.
 */
package com.norbenix.app.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
