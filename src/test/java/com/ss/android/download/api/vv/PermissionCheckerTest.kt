/*
 * Drives m through its vv overloads and pins down what the test expects of them. A single check
 * follows the permissions the app holds and is false for a null activity. A call with several
 * permissions sends one request for the whole array. Each result handed on afterwards is reported
 * through x by its first entry, or not at all when it is empty.
 */
package com.ss.android.download.api.vv

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.ss.android.download.api.config.x
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionCheckerTest {
    @Test
    fun checksRequestsAndReportsTheFirstResult() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val checker = m()
        // Robolectric holds no permission at first, so the check must be false.
        assertFalse(checker.vv(activity, CAMERA))
        // A null activity must give false, not throw.
        assertFalse(checker.vv(null, CAMERA))
        // Granting through the shadow application changes what the activity reports for CAMERA.
        shadowOf(activity.application).grantPermissions(CAMERA)
        assertTrue(checker.vv(activity, CAMERA))

        val outcomes = mutableListOf<String>()
        val permissions = arrayOf(CAMERA, RECORD_AUDIO)
        // The listener's no-argument vv records a grant, and the one-argument vv records the named
        // permission as denied.
        checker.vv(activity, permissions, object : x {
            override fun vv() {
                outcomes += "granted"
            }

            override fun vv(permission: String) {
                outcomes += "denied $permission"
            }
        })
        // The whole array must go out in one request.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // the Activity hands its onRequestPermissionsResult on
        checker.vv(activity, 1, permissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        checker.vv(activity, 1, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        // An empty result must add nothing and not throw.
        checker.vv(activity, 1, permissions, intArrayOf())
        assertEquals(listOf("granted", "denied $CAMERA"), outcomes)
    }
}
