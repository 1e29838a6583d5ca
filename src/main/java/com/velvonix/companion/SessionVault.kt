package com.velvonix.companion

import android.content.Context

/**
 * Keeps one text value in the app's private storage on this phone, one store per name.
 */
class SessionVault(context: Context, name: String = "mobile_session") {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString("value", null)

    // commit, so the value is on disk before a network call that may fail or crash.
    fun save(value: String) { preferences.edit().putString("value", value).commit() }

    fun clear() { preferences.edit().clear().commit() }
}
