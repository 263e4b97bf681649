package ru.brivelix.plan.nativeui

/** Fire a col patch. */
internal fun PlanVm.patchToggle(id: Long, next: String) {
    // Sends the column name in next as is; no local state changes here.
    PlanApi.patchCol(token, id, next)
}
