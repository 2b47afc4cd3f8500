/*
 * TapTapSdk.init registers ComplianceServiceImpl for this interface, which always answers
 * age_range.
 */
package com.taptap.sdk.compliance.api

interface ComplianceService {
    /** The scope that the login adds so that compliance can read the user's age range. */
    fun getAgeRangeScope(): String?
}
