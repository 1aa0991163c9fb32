/*
 * Saved sign-in snapshot the push worker checks before registering devices.
 */
package com.drarevo.android.notifications

data class PushBinding(
    val uid: String,
    val companyId: String,
    val companyName: String,
    val signedInAt: Long,
    val passwordValidUntil: Long,
)
