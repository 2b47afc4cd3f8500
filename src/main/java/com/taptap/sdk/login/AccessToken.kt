package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A MAC token: requests are signed with [macKey] under the id [kid]. */
@Serializable
class AccessToken(
    val kid: String,
    @SerialName("mac_key") val macKey: String,
    @SerialName("scope") val scopes: Set<String> = emptySet(),
)
