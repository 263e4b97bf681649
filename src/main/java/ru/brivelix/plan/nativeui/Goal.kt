/*
 * Immutable goal record; its milestones list holds GoalMile entries and equality is by value.
 */
package ru.brivelix.plan.nativeui

data class Goal(val id: Long, val t: String, val space: String, val until: String, val note: String, val milestones: List<GoalMile>)
