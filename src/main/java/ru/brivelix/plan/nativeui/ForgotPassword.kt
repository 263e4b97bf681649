package ru.brivelix.plan.nativeui

/**
 * Not caught here; failures propagate to the caller.
 */
private suspend fun forgotPassword(email: String) {
                    PlanApi.forgot(email)
                }
