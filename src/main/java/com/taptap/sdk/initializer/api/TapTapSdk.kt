/*
 * The entry point that must run before the other SDK parts: init stores the options, registers the
 * compliance service, and starts the login and event modules. Until it runs, isInitialized is
 * false and reading sdkOptions throws.
 */
package com.taptap.sdk.initializer.api

import android.content.Context
import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.compliance.internal.ComplianceServiceImpl
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object TapTapSdk {
    @Volatile
    var isInitialized = false
        private set
    lateinit var sdkOptions: TapTapSdkOptions
        private set

    /** Sets up the kit, the services, the login and the events. */
    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        // Runs first because the event logger and other parts read TapTapKit.context.
        TapTapKit.init(context)
        sdkOptions = options
        ServiceManagerComponent.register(ComplianceService::class.java, ComplianceServiceImpl)
        isInitialized = true
        LoginManager.init(options.clientId, options.region)
        // Passes the application context that TapTapKit stored, not the caller's context.
        TapEventLogger.initialize(TapTapKit.context, options)
    }
}
