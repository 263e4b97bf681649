/*
 * Immutable entry of a GoalMile's subs list, with a done flag; note defaults to empty.
 */
package ru.brivelix.plan.nativeui

data class GoalSub(val id: Long, val t: String, val d: String, val done: Boolean, val note: String = "")
