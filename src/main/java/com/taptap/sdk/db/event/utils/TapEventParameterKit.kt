/*
 * Adds OS, device, app and SDK fields to one parameter object, overwriting any key of the same
 * name; a null value leaves its key out.
 */
package com.taptap.sdk.db.event.utils

import android.content.Context
import android.os.Build
import org.json.JSONObject

internal object TapEventParameterKit {
    fun fillingGeneralParameter(context: Context, parameter: JSONObject) {
        parameter.putProperty("os", "Android")
        parameter.putProperty("os_version", Build.VERSION.RELEASE)
        parameter.putProperty("device_model", Build.MODEL)
        parameter.putProperty("device_brand", Build.BRAND)
        parameter.putProperty("app_package_name", context.packageName)
        // A failed package lookup or a null version name leaves app_version out instead of
        // throwing.
        parameter.putProperty("app_version", runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull())
        parameter.putProperty("sdk_version", "4.5.4")
    }
}
