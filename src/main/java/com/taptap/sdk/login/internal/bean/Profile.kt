package com.taptap.sdk.login.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The basic info gives only the ids; the profile gives the rest too. */
@Serializable
class Profile(
    @SerialName("openid") val openId: String,
    @SerialName("unionid") val unionId: String,
    val name: String = "",
    val avatar: String = "",
    val email: String = "",
)
