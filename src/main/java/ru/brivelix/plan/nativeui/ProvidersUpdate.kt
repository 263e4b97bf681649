package ru.brivelix.plan.nativeui

import kotlinx.coroutines.CoroutineScope

// Stores the given provider flags on the view model.
class ProvidersUpdate(private val vm: PlanVm, private val providers: Map<String, Boolean>) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Runs with no suspension point, so the flags are set before the caller resumes.
     */
    override suspend fun invoke(
        scope: CoroutineScope,
    ) {
        vm.providers = providers
    }
}
