package ru.brivelix.plan.nativeui

import androidx.compose.runtime.Composable

@Composable
fun BoardView(vm: PlanVm) {}

@Composable
fun TaskSheet(vm: PlanVm) {}
