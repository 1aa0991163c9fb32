package com.drarevo.android

// An active company context tied to a Firebase login.
data class CompanyContext(
    val uid: String,
    val signedInAt: Long,
    val passwordValidUntil: Long,
    val id: String,
    val name: String,
    val role: String,            // owner | admin | member
    val permissions: Map<*, *>?,
    val readAccess: List<*>
) {
    // Owners have full access. Admins and members are limited to granted pages/actions when
    // permissions are set; without them, admins may do anything and members may only read.
    fun canUse(page: String, action: String = "read"): Boolean {
        if (role == "owner") return true
        if (role !in listOf("admin", "member")) return false
        // Once permissions exist, only an explicit true grants the action. A missing page or a
        // non-map entry denies it.
        permissions?.let {
            val pagePermissions = it[page] as? Map<*, *>
            return pagePermissions?.get(action) == true
        } ?: return action == "read" || role == "admin"
    }

    /**
     * readAccess is consulted only when permissions are set. Otherwise admins and members read
     * every resource.
     */
    fun canRead(resource: String): Boolean =
        role == "owner" || (role in listOf("admin", "member") &&
            (permissions == null || resource in readAccess))

    // Anyone who may correct stock/pricing.
    fun canAdjust(): Boolean =
        listOf("products-list", "cards", "adjustments").any { canUse(it, "write") }
}
