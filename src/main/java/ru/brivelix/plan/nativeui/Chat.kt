package ru.brivelix.plan.nativeui

import androidx.compose.runtime.Composable

@Composable
fun ChatView(vm: PlanVm) {}
