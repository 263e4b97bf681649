/*
 * Release record with a numeric version code, a version name, an apk string and a ready flag.
 */
package ru.brivelix.plan.nativeui

data class AppRel(val versionCode: Int, val versionName: String, val apk: String, val ready: Boolean)
