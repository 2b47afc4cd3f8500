/*
 * One event: its type string, an optional name, and the properties that TapEventQueue stores.
 */
package com.taptap.sdk.db.event.model

import org.json.JSONObject

class TapEventBean(val type: String, val name: String?, val properties: JSONObject)
