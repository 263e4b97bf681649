/*
 * Orders tasks by comparing t0 text lexicographically, treating a blank t0 as "99".
 */
package ru.brivelix.plan.nativeui

class StartTimeComparator : Comparator<PlanTask> {
    override fun compare(a: PlanTask, b: PlanTask): Int {
        val ta = a.t0.ifBlank { "99" }
        val tb = b.t0.ifBlank { "99" }
        return ta.compareTo(tb)
    }
}
