package ru.brivelix.plan.nativeui

/**
 * Thrown to signal that an email must be verified, carrying that address.
 */
class NeedVerify(val email: String) : RuntimeException("verify")
