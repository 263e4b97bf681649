/*
 * Seven plain tab values, Board through Dialog, with no behavior.
 */
package ru.brivelix.plan.nativeui

enum class Tab { Board, Goals, Cal, Shop, Overview, Users, Dialog }
