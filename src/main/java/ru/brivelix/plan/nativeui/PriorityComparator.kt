/*
 * Sorts tasks by p in ascending order, and compareValues puts null first.
 */
package ru.brivelix.plan.nativeui

internal class PriorityComparator : Comparator<PlanTask> {
    override fun compare(a: PlanTask, b: PlanTask): Int =
        compareValues(a.p, b.p)
}
