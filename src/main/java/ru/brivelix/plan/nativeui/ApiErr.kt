/*
 * Unchecked exception pairing a status code with body text; its message reads like "HTTP 404
 * body".
 */
package ru.brivelix.plan.nativeui

class ApiErr(val code: Int, val body: String) : RuntimeException("HTTP $code $body")
