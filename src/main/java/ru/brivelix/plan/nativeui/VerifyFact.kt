package ru.brivelix.plan.nativeui

/** Moves the task to the "verified" column. */
internal fun PlanVm.markVerified(id: Long) {
    // Only patches the column on the server; local task state is untouched here.
    PlanApi.patchCol(token, id, "verified")
}
