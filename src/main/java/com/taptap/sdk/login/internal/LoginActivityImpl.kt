/*
 * Hosts the web login. The starter puts a LoginRequest in the Intent, onCreate hands it to a
 * WebLoginFragment, back presses go to LoginManager, and onDestroy tells LoginManager which
 * request the screen carried.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.web.WebLoginFragment

/** The login screen: shows the web login for the request that its Intent carries. */
class LoginActivityImpl : Activity() {
    private var request: LoginRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read on every create, recreation included, so onDestroy has it too. It is null when the
        // extra is missing or is not a LoginRequest.
        request = intent.getSerializableExtra(EXTRA_REQUEST) as? LoginRequest
        // On recreation the fragment manager restores the old fragment. Adding only on the first
        // create keeps a second WebView from stacking on top.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .add(android.R.id.content, WebLoginFragment.newInstance(request), "login_fragment")
                .commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so back does not finish the screen by default; LoginManager makes
        // that choice.
        LoginManager.onBackPressed(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs however the screen closed, whether by redirect, back or otherwise; request may be
        // null here.
        LoginManager.onActivityDestroy(request)
    }

    companion object {
        private const val EXTRA_REQUEST = "login_request"

        fun startLoginActivity(activity: Activity, request: LoginRequest) {
            // The request crosses as a Serializable extra, so the copy read here keeps the same
            // codeVerifier the starter made.
            activity.startActivity(Intent(activity, LoginActivityImpl::class.java).putExtra(EXTRA_REQUEST, request))
        }
    }
}
