package ru.brivelix.plan.nativeui

/** Paid subscription start URL. */
internal fun payStartUrl(t: String): String = PlanApi.payStart(t)
