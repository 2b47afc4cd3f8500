/*
 * Builds the authorize URL from the LoginRequest and loads it in a WebView, then watches
 * navigations for the tapoauth redirect. The redirect's query becomes a LoginResponse for
 * LoginManager, after which the host activity finishes. The request travels in the fragment
 * arguments, so it survives recreation.
 */
package com.taptap.sdk.login.internal.handlers.web

import android.app.Fragment
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse

/** The login page in a WebView; its redirect to [REDIRECT_URI] is the response. */
class WebLoginFragment : Fragment() {
    /**
     * Kept so onBackPressed can step back through the page history; null before onCreateView runs.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Null when the arguments lack the request; then no page loads at all.
        val request = arguments?.getSerializable(ARG_REQUEST) as? LoginRequest
        return WebView(activity).apply {
            webView = this
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning false lets the WebView load every other URL itself.
                    if (!url.startsWith(REDIRECT_URI)) return false
                    val uri = Uri.parse(url)
                    val response = LoginResponse(
                        id = uri.getQueryParameter("state"),
                        code = uri.getQueryParameter("code"),
                        errorMessage = uri.getQueryParameter("error"),
                        serverUri = url,
                    )
                    // handleLoginResponse runs before finish, so the response is handled before
                    // the activity's onDestroy reports the request.
                    LoginManager.handleLoginResponse(activity, request, response)
                    activity.finish()
                    // Returning true keeps the WebView from trying to load the custom scheme.
                    return true
                }
            }
            // The client is set first, so even a redirect from the first load is caught.
            request?.let { loadUrl(loginUrl(it)) }
        }
    }

    /**
     * Parameters are appended to LoginManager's web URL, keeping any query it already has, and
     * Uri.Builder encodes each value. For example, scopes a and b go out as scope=a%2Cb.
     */
    private fun loginUrl(request: LoginRequest): String = Uri.parse(LoginManager.getWebUrl()).buildUpon()
        .appendQueryParameter("client_id", request.clientId)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("redirect_uri", REDIRECT_URI)
        .appendQueryParameter("state", request.state)
        .appendQueryParameter("scope", request.requestedScope.joinToString(","))
        .appendQueryParameter("code_challenge", request.codeChallenge)
        .appendQueryParameter("code_challenge_method", "S256")
        .appendQueryParameter("info", request.info)
        .build().toString()

    /** Back goes back in the page; on its first page it closes the screen, which cancels. */
    fun onBackPressed() {
        // Copied to a local so the null check and the calls use the same reference.
        val view = webView
        // Back also finishes when no WebView exists yet.
        if (view != null && view.canGoBack()) view.goBack() else activity.finish()
    }

    companion object {
        /**
         * Sent as redirect_uri and matched as a prefix in shouldOverrideUrlLoading, so both places
         * follow this one value.
         */
        const val REDIRECT_URI = "tapoauth://authorize"
        private const val ARG_REQUEST = "login_request"

        /**
         * A null request is stored as null, and onCreateView then loads nothing.
         */
        fun newInstance(request: LoginRequest?) = WebLoginFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_REQUEST, request) }
        }
    }
}
