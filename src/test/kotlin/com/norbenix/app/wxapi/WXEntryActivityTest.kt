/*
 * Checks that the callback activity resolves by its explicit class name, is exported and uses the
 * translucent theme named in the manifest, and that building it applies windowIsTranslucent. It
 * also checks the app label, that some resources exist and that RECORD_AUDIO is requested.
 */
package com.norbenix.app.wxapi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.norbenix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @Test
    fun weChatOpensTheCallbackPageByItsClassName() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent().setClassName("com.norbenix.app", "com.norbenix.app.wxapi.WXEntryActivity")
        // resolveActivity gives null when no manifest entry matches the explicit name, so the !!
        // fails the test there.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertTrue(info.exported)
        assertEquals(R.style.DCloudTranslucentTheme, info.theme)

        // setup() drives the activity to resumed, so its theme is applied before the attribute is
        // read.
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        val translucent = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        assertTrue(translucent.getBoolean(0, false))
        assertEquals(app.getString(R.string.app_name), app.packageManager.getApplicationLabel(app.applicationInfo))
        // getResourceName throws for an id with no resource, so this loop fails the test without
        // an assert.
        for (id in listOf(R.drawable.icon, R.drawable.push, R.style.DCloudActivityTheme)) app.resources.getResourceName(id)
        // requestedPermissions is null when the package requests none, hence the !!.
        assertTrue(Manifest.permission.RECORD_AUDIO in
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }
}
