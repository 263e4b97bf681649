package ru.brivelix.plan.nativeui

// Orders tasks by date, then start time.
private val NextOutingOrder = Comparator<PlanTask> { a, b -> compareValues(a.d + a.t0, b.d + b.t0) }
