/*
 * Sends all of vm.shopLists in one PlanApi.putShop call with vm.token.
 */
package ru.brivelix.plan.nativeui

private suspend fun saveShopLocal(vm: PlanVm) {
                        PlanApi.putShop(vm.token, vm.shopLists)
                    }
