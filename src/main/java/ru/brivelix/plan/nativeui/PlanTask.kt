/*
 * Holds one plan task as an immutable data record, with generated value equality, hashing and
 * copy.
 */
package ru.brivelix.plan.nativeui

/**
 * Callers may omit dur, note, kind, goalId and mileId, but must name any required fields passed
 * after an omitted one.
 */
data class PlanTask(
    val id: Long, val t: String, val col: String, val p: String, val who: String,
    val d: String, val t0: String, val dur: Int = 0, val fact: String,
    val note: String = "", val space: String, val kind: String = "",
    val goalId: Long = 0L, val mileId: Long = 0L)
