/*
 * Keeps game data and app settings in one private SharedPreferences file. init must run before any
 * other member, because prefs and appContext are lateinit and throw until set. Data keys are
 * prefixed by the play scope, while settings use a fixed settings namespace that ignores the
 * scope.
 */
package com.belsatra.stevesgames.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Local key-value store backed by SharedPreferences, with keys grouped by play scope. */
object SteveStore {
    private lateinit var prefs: SharedPreferences
    lateinit var appContext: Context
        private set
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("steves-games", Context.MODE_PRIVATE)
    }
    private const val PREFIX = "steves-games"
    /**
     * The scope itself is stored without a scope, so changing it redirects every later read and
     * write that uses the default scope.
     */
    var scope: String
        get() = prefs.getString("$PREFIX.play-scope", null) ?: "local"
        set(value) { prefs.edit().putString("$PREFIX.play-scope", value).apply() }
    /**
     * Example: key "best" maps to "steves-games.best" in scope "local" and to
     * "steves-games.p2.best" in scope "p2".
     */
    fun storageKey(key: String, scope: String = this.scope): String =
        if (scope == "local") "$PREFIX.$key" else "$PREFIX.$scope.$key"
    fun loadString(key: String, scope: String = this.scope): String? =
        prefs.getString(storageKey(key, scope), null)
    /**
     * apply writes to disk in the background, but reads made right after see the new value.
     */
    fun saveString(value: String, key: String, scope: String = this.scope) {
        prefs.edit().putString(storageKey(key, scope), value).apply()
    }
    /**
     * Returns null both when the key is absent and when the stored text is not valid JSON.
     */
    fun loadJson(key: String, scope: String = this.scope): JSONObject? =
        loadString(key, scope)?.let { runCatching { JSONObject(it) }.getOrNull() }
    fun saveJson(value: JSONObject, key: String, scope: String = this.scope) {
        saveString(value.toString(), key, scope)
    }
    fun remove(key: String, scope: String = this.scope) {
        prefs.edit().remove(storageKey(key, scope)).apply()
    }
    // App settings (independent of the play scope)
    fun getSetting(name: String, default: String): String =
        prefs.getString("$PREFIX.settings.$name", null) ?: default
    fun setSetting(name: String, value: String) {
        prefs.edit().putString("$PREFIX.settings.$name", value).apply()
    }
    fun getBool(name: String, default: Boolean): Boolean =
        prefs.getBoolean("$PREFIX.settings.$name", default)
    fun setBool(name: String, value: Boolean) {
        prefs.edit().putBoolean("$PREFIX.settings.$name", value).apply()
    }
}
