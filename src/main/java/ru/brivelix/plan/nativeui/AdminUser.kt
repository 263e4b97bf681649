/*
 * Holds one user record as immutable fields, every one of them a String.
 */
package ru.brivelix.plan.nativeui

data class AdminUser(val id: String, val email: String, val name: String, val providerLabel: String, val created: String, val seenWeb: String, val seenApp: String, val plan: String)
