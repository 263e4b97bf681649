/*
 * Passes the email to PlanApi.forgot; exceptions reach the caller uncaught.
 */
package ru.brivelix.plan.nativeui

internal suspend fun forgotPassword(email: String) {
                    PlanApi.forgot(email)
                }
