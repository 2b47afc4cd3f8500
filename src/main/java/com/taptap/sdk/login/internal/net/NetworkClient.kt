/*
 * Sends the login SDK's OAuth token and profile requests and reports results through
 * caller-supplied callbacks. Two lazily built HTTP clients, one for the token host and one for the
 * open API host, pick their host from regionType and TapTapKit.isRND. loginWithCode and
 * refreshToken both post a form to the same token path with a JSON device-info field, while
 * fetchProfile signs a GET with the token's kid and macKey. Every request runs in one
 * companion-level coroutine scope on the main dispatcher, and each response body is decoded into
 * its model, or null when decoding fails.
 */
package com.taptap.sdk.login.internal.net

import android.net.Uri
import android.os.Build
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.enqueueResult
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.internal.AccountManager
import com.taptap.sdk.login.internal.bean.Profile
import com.taptap.sdk.login.internal.util.CodeUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class NetworkClient(private val clientId: String, private val regionType: Int) {

  companion object {

    /**
     * One scope is shared by every NetworkClient; the SupervisorJob keeps a failure in one
     * launched request from cancelling the scope or the other requests.
     */
    private val loginNetworkScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  }

  /**
   * Lazy, so openAPIDomain is read only on first use; a later change to TapTapKit.isRND or the
   * region does not move an already built client.
   */
  private val openAPIHttp by lazy {
    TapHttp.newBuilder("TapLogin", "4.5.4")
        .domain(openAPIDomain)
        .signHandler(TapSignLogin())
        .build()
  }

  /**
   * Built the same way as openAPIHttp, but it takes tokenDomain as its host.
   */
  private val tokenHttp by lazy {
    TapHttp.newBuilder("TapLogin", "4.5.4")
        .domain(tokenDomain)
        .signHandler(TapSignLogin())
        .build()
  }

  fun loginWithCode(
    code: String,
    codeVerifier: String,
    callback: TapTapCallback<AccessToken>,
  ) {
    // Stays null if encoding throws, and the info form field is then sent as an empty string.
    var infoStr: String? = null
    // device_id is the manufacturer and model joined by one space, and uuid is the install UUID.
    val info: HashMap<String, String> =
        hashMapOf(
            "device_id" to Build.MANUFACTURER + " " + Build.MODEL,
            "uuid" to TapIdentifierUtil.getInstallUUID(),
        )

    try {
      infoStr = TapJson.json.encodeToString(info)
    } catch (e: Exception) {
      TapLogger.loge("TapJson", exception = e)
    }

    // The code and codeVerifier arguments are passed through unchanged, and redirect_uri is a
    // fixed value.
    val params =
        hashMapOf(
            "client_id" to clientId,
            "grant_type" to "authorization_code",
            "secret_type" to "hmac-sha-1",
            "code" to code,
            "redirect_uri" to "tapoauth://authorize",
            "code_verifier" to codeVerifier,
            "version" to "4.5.4",
            "platform" to "android",
            "info" to (infoStr ?: ""),
        )
    loginNetworkScope.launch {
      val param =
          tokenHttp
              .postForm("/oauth2/v1/token", params)
              .retryBackoff(TapHttpBackoff.None())
      // with runs its block on the value that enqueueResult returns. Success is delivered inside
      // enqueueResult, while any exception is replaced by a generic TapTapException, so the
      // original cause is not passed to the caller.
      with(
          TapHttpCall(
                  param,
                  TapHttpParser.SdkDefaultParser<AccessToken> { json: JsonObject? ->
                    // Decode the response body; a malformed body yields null
                    var result: AccessToken? = null
                    // A null body, or one that fails to decode, yields null, and the decode error
                    // is only logged.
                    if (json != null) {
                      try {
                        result =
                            TapJson.json.decodeFromJsonElement<AccessToken?>(json)
                      } catch (e: Exception) {
                        TapLogger.loge("TapJson", exception = e)
                      }
                    }
                    result
                  },
                  TapHttpRetry.SdkDefault(param.backoffHandler),
              )
              .enqueueResult { callback.onSuccess(it) }
      ) {
        if (exceptionOrNull() != null) {
          callback.onFail(TapTapException("Fail to fetch token"))
        }
      }
    }
  }

  fun refreshToken(onSuccess: (AccessToken) -> Unit, onFail: (Throwable) -> Unit) {
    // With no stored account it returns at once and calls neither onSuccess nor onFail.
    val account = AccountManager.getAccount() ?: return
    var infoStr: String? = null
    val info: HashMap<String, String> =
        hashMapOf(
            "device_id" to Build.MANUFACTURER + " " + Build.MODEL,
            "uuid" to TapIdentifierUtil.getInstallUUID(),
        )
    try {
      infoStr = TapJson.json.encodeToString(info)
    } catch (e: Exception) {
      TapLogger.loge("TapJson", exception = e)
    }

    // The token field carries the stored access token's kid, marked by token_type_hint as an
    // access token.
    val params =
        hashMapOf(
            "client_id" to clientId,
            "grant_type" to "refresh_token",
            "token" to account.accessToken.kid,
            "token_type_hint" to "access_token",
            "info" to (infoStr ?: ""),
        )
    loginNetworkScope.launch {
      val param =
          tokenHttp
              .postForm("/oauth2/v1/token", params)
              .retryBackoff(TapHttpBackoff.None())
      with(
          TapHttpCall(
                  param,
                  TapHttpParser.SdkDefaultParser<AccessToken> { json: JsonObject? ->
                    var result: AccessToken? = null
                    if (json != null) {
                      try {
                        result =
                            TapJson.json.decodeFromJsonElement<AccessToken?>(json)
                      } catch (e: Exception) {
                        TapLogger.loge("TapJson", exception = e)
                      }
                    }
                    result
                  },
                  TapHttpRetry.SdkDefault(param.backoffHandler),
              )
              .enqueueResult { onSuccess(it) }
      ) {
        // Unlike loginWithCode, the original error reaches onFail unchanged.
        exceptionOrNull()?.let { err -> onFail(err) }
      }
    }
  }

  fun fetchProfile(accessToken: AccessToken, callback: HttpCallback<Profile>) {
    // The profile path is chosen by scope. A token whose scopes include public_profile gets
    // /account/profile/v1, and any other token gets /account/basic-info/v1.
    val url: String =
        if (accessToken.scopes.contains("public_profile")) {
          "/account/profile/v1"
        } else {
          "/account/basic-info/v1"
        }
    loginNetworkScope.launch {
      // The full URL, including the client_id query, is built first because it is the input to the
      // Authorization value computed below.
      val fullUrl =
          Uri.Builder()
              .scheme("https")
              .authority(openAPIDomain)
              .path(url)
              .appendQueryParameter("client_id", clientId)
              .build()
              .toString()
      val authorization =
          CodeUtil.getAuthorization(fullUrl, "GET", accessToken.kid, accessToken.macKey)
      // If CodeUtil returns null, the header is still sent, with an empty value.
      val param =
          openAPIHttp
              .get(fullUrl)
              .addHeader("Authorization", authorization ?: "")
              .retryBackoff(TapHttpBackoff.None())
      with(
          TapHttpCall(
                  param,
                  TapHttpParser.SdkDefaultParser<Profile> { json: JsonObject? ->
                    var result: Profile? = null
                    if (json != null) {
                      try {
                        result =
                            TapJson.json.decodeFromJsonElement<Profile?>(json)
                      } catch (e: Exception) {
                        TapLogger.loge("TapJson", exception = e)
                      }
                    }
                    result
                  },
                  TapHttpRetry.SdkDefault(param.backoffHandler),
              )
              .enqueueResult { callback.onSuccess(it) }
      ) {
        // The underlying error is only logged at debug level, and the callback receives a fixed
        // message.
        exceptionOrNull()?.let { err ->
          TapLogger.logd("TapHttp", err)
          callback.onFail(TapTapException("Fail to fetch profile"))
        }
      }
    }
  }

  /**
   * This is a getter, so it is recomputed on each read. regionType 0 selects the .cn host and any
   * other value selects the .com host, and isRND switches to the xdrnd hosts.
   */
  private val openAPIDomain: String
    get() =
        if (TapTapKit.isRND) {
          if (regionType == 0) "open.api.xdrnd.cn" else "open.api.xdrnd.com"
        } else {
          if (regionType == 0) "open.tapapis.cn" else "open.tapapis.com"
        }

  /**
   * This follows the same mapping as openAPIDomain but for the token hosts, for example regionType
   * 1 outside RND gives accounts.tapapis.com.
   */
  private val tokenDomain: String
    get() =
        if (TapTapKit.isRND) {
          if (regionType == 0) "oauth.api.xdrnd.cn" else "oauth.api.xdrnd.com"
        } else {
          if (regionType == 0) "accounts.tapapis.cn" else "accounts.tapapis.com"
        }
}
