/*
 * The event kinds, each with the lower-case string sent for it; TRACK carries named events such as
 * play_game.
 */
package com.taptap.sdk.db.event.model

enum class TapEventType(val type: String) {
    TRACK("track"),
    DEVICE_INITIALISE("device_initialise"),
    DEVICE_UPDATE("device_update"),
    DEVICE_ADD("device_add"),
    USER_INITIALISE("user_initialise"),
    USER_UPDATE("user_update"),
    USER_ADD("user_add"),
}
