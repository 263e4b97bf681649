/*
 * Uploads the given places to the server on the IO dispatcher.
 */
package ru.brivelix.plan.nativeui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlanVm.savePlacesBody(places: Places) {
    withContext(Dispatchers.IO) { PlanApi.putPlaces(token, places) }
}
