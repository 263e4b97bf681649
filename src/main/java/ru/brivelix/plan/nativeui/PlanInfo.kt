package ru.brivelix.plan.nativeui

/**
 * Plan status and payment details; all fields default, so PlanInfo() yields status owner, ok true.
 */
data class PlanInfo(
    val ok: Boolean = true,
    val status: String = "owner",
    val daysLeft: Int = 0,
    val priceKop: Int = 20000,
    val trialDays: Int = 10,
    val paidUntil: String = "",
    val payUrl: String = "https://payments.example/offer/plan/",
    val payReady: Boolean = false
)
