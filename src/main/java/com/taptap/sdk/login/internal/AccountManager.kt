/*
 * Keeps the current account in memory. init loads it once from SharedPreferences, and every set or
 * clear writes it back.
 */
package com.taptap.sdk.login.internal

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapAccount

/** The logged-in account, kept in SharedPreferences so that the next start restores it. */
internal object AccountManager {
    private const val KEY_ACCOUNT = "account"
    private var account: TapTapAccount? = null

    /**
     * Looked up from TapTapKit.context on every access; the prefs are not kept in a field.
     */
    private val prefs
        get() = TapTapKit.context.getSharedPreferences("tap_login", Context.MODE_PRIVATE)

    fun init() {
        // A missing entry, or JSON that does not decode as TapTapAccount, leaves no account. A bad
        // entry stays in prefs until the next set or clear.
        account = prefs.getString(KEY_ACCOUNT, null)?.let {
            runCatching { TapJson.json.decodeFromString<TapTapAccount>(it) }.getOrNull()
        }
    }

    /**
     * Null until init finds a stored account, and null again after clearCache.
     */
    fun getAccount(): TapTapAccount? = account

    fun setAccount(account: TapTapAccount) {
        this.account = account
        // Memory is updated before apply writes in the background, so getAccount returns the new
        // account at once.
        prefs.edit().putString(KEY_ACCOUNT, TapJson.json.encodeToString(account)).apply()
    }

    fun clearCache() {
        account = null
        prefs.edit().remove(KEY_ACCOUNT).apply()
    }
}
