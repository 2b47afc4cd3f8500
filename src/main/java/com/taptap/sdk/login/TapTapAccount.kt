/*
 * The stored login: the MAC token, the ids and the profile fields, serialized as one JSON object.
 */
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class TapTapAccount(
    val accessToken: AccessToken,
    val openId: String,
    val unionId: String,
    val name: String,
    val avatar: String,
    val email: String,
)
