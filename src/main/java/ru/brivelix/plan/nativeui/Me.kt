package ru.brivelix.plan.nativeui

/**
 * Describes a user account, with optional plan details and admin off by default.
 */
data class Me(
    val id: String,
    val email: String,
    val name: String,
    val plan: PlanInfo? = null,
    val providerLabel: String = "",
    val created: String = "",
    val admin: Boolean = false
)
