/*
 * Returns each task's t value unchanged, as its text.
 */
package ru.brivelix.plan.nativeui

private object TaskTitles : (PlanTask) -> CharSequence {
    override fun invoke(task: PlanTask): CharSequence = task.t
}
