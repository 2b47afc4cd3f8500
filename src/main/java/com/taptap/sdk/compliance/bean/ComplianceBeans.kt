/*
 * Data shapes for the compliance server. The @Serializable classes are decoded from its JSON
 * answers by their snake_case names, and a missing field takes its default, so an answer without
 * can_play reads as not playable. accessToken has no default, so a verify answer lacking
 * access_token fails to decode. UserInfo is built in code rather than decoded.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** [state]: 0 verified, 1 under review, else not verified. */
@Serializable
class IdentityVerifyState(
    val state: Int = 0,
    @SerialName("access_token") val accessToken: String,
    @SerialName("age_limit") var ageLimit: Int = -1,
)

/**
 * Kept by UserModel, which also saves accessToken under userId on this device.
 */
class UserInfo(val userId: String, val ageLimit: Int, val accessToken: String)

@Serializable
class CheckPlayResult(@SerialName("can_play") val canPlay: Boolean = false)

@Serializable
class RealNameConfig(@SerialName("client_id") val clientId: String)

/**
 * Every section defaults to null, so an answer that lacks one still decodes.
 */
@Serializable
class UserAntiConfig(
    @SerialName("real_name_state") val realNameState: RealNameState? = null,
    @SerialName("anti_addiction") val antiAddiction: AntiAddiction? = null,
    @SerialName("age_check_result") val ageCheckResult: AgeCheckResult? = null,
) {
    @Serializable
    class RealNameState(@SerialName("age_limit") val ageLimit: Int? = null, @SerialName("is_adult") val isAdult: Boolean? = null)

    @Serializable
    class AntiAddiction(@SerialName("policy_heartbeat_interval") val policyHeartbeatInterval: Int? = null)

    @Serializable
    class AgeCheckResult(val allow: Boolean? = null)
}
