/*
 * Three plain values, Planner, Assistant and Controller, with no behavior.
 */
package ru.brivelix.plan.nativeui

enum class Who { Planner, Assistant, Controller }
