/*
 * Signs a user up or in through PlanApi and returns its pair unchanged.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

class AuthRequest(private val reg: Boolean, private val email: String, private val password: String) :
    suspend (CoroutineScope) -> Pair<String, Me> {
    override suspend fun invoke(
        scope: CoroutineScope,
    ): Pair<String, Me> {
        // reg true registers and false logs in; any exception propagates uncaught.
        return if (reg) PlanApi.register(email, password) else PlanApi.login(email, password)
    }
}
