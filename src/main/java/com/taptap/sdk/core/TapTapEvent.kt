/*
 * A namespace for event types; dynamicProperties may be null when there is nothing to add.
 */
package com.taptap.sdk.core

import org.json.JSONObject

object TapTapEvent {
    /** Properties worked out anew for every track event. */
    interface TapEventDynamicProperties {
        val dynamicProperties: JSONObject?
    }
}
