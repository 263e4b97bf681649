/*
 * Downloads rel.apk into f, copying each progress value to vm.updatePct.
 */
package ru.brivelix.plan.nativeui

import java.io.File

internal suspend fun downloadUpdate(rel: AppRel, f: File, vm: PlanVm) {
                        PlanApi.downloadApk(rel.apk, f) { p -> vm.updatePct = p }
                    }
