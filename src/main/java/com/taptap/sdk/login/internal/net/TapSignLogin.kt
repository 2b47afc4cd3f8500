/*
 * Adds one header to each login request, built from the TapHttp instance's module and version and
 * LoginManager's client id.
 */
package com.taptap.sdk.login.internal.net

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.TapHttpSign
import com.taptap.sdk.login.internal.LoginManager

/** Names the SDK, its version, the platform and the client id in the X-UA header. */
internal class TapSignLogin : TapHttpSign {
    override fun sign(http: TapHttp, param: TapHttpParam) {
        // Values go in unescaped. For example, module m, version v and client id c give
        // PN=m&VN=v&PLT=Android&CID=c.
        param.addHeader("X-UA", "PN=${http.module}&VN=${http.version}&PLT=Android&CID=${LoginManager.clientId}")
    }
}
