package ru.brivelix.plan.nativeui

// (id, title) of the goal, then each milestone followed by its subs.
internal fun goalTitlesFor(g: Goal): Sequence<Pair<Long, String>> =
    sequenceOf(g.id to g.t) + g.milestones.asSequence().flatMap { m ->
        sequenceOf(m.id to m.t) + m.subs.asSequence().map { it.id to it.t }
    }
