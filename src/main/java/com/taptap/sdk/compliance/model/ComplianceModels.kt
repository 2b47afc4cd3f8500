/*
 * Holds the current user in memory and keeps, in a private SharedPreferences file, each user id's
 * anti-addiction token from the time that user became current, so a later check on the same device
 * can bind the user without asking again.
 */
package com.taptap.sdk.compliance.model

import android.content.Context
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.kit.internal.TapTapKit

internal object UserModel {
    var currentUser: UserInfo? = null
        private set

    /**
     * A getter, so each use fetches the preferences again from TapTapKit.context, which is
     * lateinit and needs TapTapKit.init first.
     */
    private val verifiedUsers
        get() = TapTapKit.context.getSharedPreferences("tap_compliance_users", Context.MODE_PRIVATE)

    /** The user is also kept as verified on this device. */
    fun updateCurrentUserInfo(user: UserInfo) {
        currentUser = user
        // apply writes in the background; a different user id adds its own entry rather than
        // replacing the first.
        verifiedUsers.edit().putString(user.userId, user.accessToken).apply()
    }

    /** The anti-addiction token of a user verified on this device before. */
    fun verifiedToken(userId: String): String? = verifiedUsers.getString(userId, null)
}

internal object PlayLogModel {
    var sessionId = ""
}

internal object TimingModel {
    /** Seconds between two play-log heartbeats. */
    var timingInterval = 120
}
