/*
 * Immutable entry of a Goal's milestones list; note and subs default to empty when omitted.
 */
package ru.brivelix.plan.nativeui

data class GoalMile(val id: Long, val t: String, val d: String, val done: Boolean, val note: String = "", val subs: List<GoalSub> = emptyList())
