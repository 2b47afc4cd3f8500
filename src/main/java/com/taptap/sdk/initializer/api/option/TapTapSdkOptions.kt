package com.taptap.sdk.initializer.api.option

/** [region]: 0 for the mainland China servers, 1 for the global ones. */
class TapTapSdkOptions(
    var clientId: String,
    var region: Int = 0,
    var autoIAPEventEnabled: Boolean = true,
    var overrideBuiltInParameters: Boolean = false,
)
