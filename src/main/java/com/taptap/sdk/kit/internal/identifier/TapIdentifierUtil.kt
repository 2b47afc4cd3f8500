/*
 * Gathers the identifiers the SDK reports for a device and user: an install UUID kept in
 * app-private SharedPreferences, the Android ID with that UUID as its fallback, and the logged-in
 * account's open id. The OAID, GAID and gid lookups always yield null, and the query forms hand
 * that null to their callback before returning.
 */
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import android.provider.Settings
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.internal.AccountManager
import java.util.UUID

object TapIdentifierUtil {
    class AdvertisingId(val androidAdvertiserIdValue: String?)

    /** A UUID made on first use and kept for as long as the app is installed. */
    fun getInstallUUID(): String {
        val prefs = TapTapKit.context.getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        /**
         * The first call makes and stores the UUID. apply writes to disk later, but the in-memory
         * prefs already hold the value, so later calls in the process read the same one.
         */
        return prefs.getString("install_uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_uuid", it).apply() }
    }

    /**
     * Settings.Secure.getString can return null. When it does, getDeviceId uses the install UUID
     * instead.
     */
    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The result is either the Android ID or, only when that is null, the install UUID, so its
     * form differs from device to device.
     */
    fun getDeviceId(context: Context): String = getAndroidID(context) ?: getInstallUUID()

    /** The open id of the account that the login holds. */
    fun getOpenId(): String? = AccountManager.getAccount()?.openId

    // The OAID, the advertising id and the gid come from the device's providers (vendor services,
    // Google Play services, a gid service); none is part of this SDK piece, so each finds none.
    fun queryOAID(callback: (String?) -> Unit) = callback(getOAID())

    /**
     * Like queryOAID, this runs the callback on the caller's thread before it returns.
     */
    fun queryGAID(callback: (AdvertisingId?) -> Unit) = callback(getGAID())

    fun getOAID(): String? = null

    fun getGAID(): AdvertisingId? = null

    fun queryGID(): String? = null
}
