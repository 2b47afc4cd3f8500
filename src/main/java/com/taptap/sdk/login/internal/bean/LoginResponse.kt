package com.taptap.sdk.login.internal.bean

import com.taptap.sdk.login.AccessToken

/** What the login page answered; [id] echoes the request's state. */
class LoginResponse(
    val id: String?,
    val code: String? = null,
    val token: AccessToken? = null,
    val errorMessage: String? = null,
    val cancel: Boolean = false,
    val serverUri: String? = null,
)
