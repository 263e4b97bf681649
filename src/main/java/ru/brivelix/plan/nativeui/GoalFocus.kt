/*
 * Immutable value pairing a kind string with an id, compared field by field.
 */
package ru.brivelix.plan.nativeui

data class GoalFocus(val kind: String, val id: Long, val t: String)
