package ru.brivelix.plan.nativeui

import java.time.LocalDate

// Creates a "todo" shopping task due today, titled with the item names and
// carrying the item list in its note.
internal suspend fun PlanVm.createShopTask(
    prefix: String, names: String, more: String, sp: String, note: String,
) = PlanApi.addTask(
    token = token,
    title = "$prefix: $names$more",
    space = sp,
    col = "todo",
    p = "3",
    d = iso(LocalDate.now()),
    note = note,
)
