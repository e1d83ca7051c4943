package com.belsatra.stevesgames.core

import android.content.Context
import org.json.JSONObject

/** The saved sign-in (GamesSession), kept on the device apart from the play data. */
object GamesKeystore {
    private const val KEY = "session"
    private val prefs get() = SteveStore.appContext.getSharedPreferences("steves-games.keystore", Context.MODE_PRIVATE)

    fun load(): GamesSession? =
        prefs.getString(KEY, null)?.let { runCatching { GamesSession.from(JSONObject(it)) }.getOrNull() }

    /** @throws GamesAPIError.SecureStorage when the session could not be written. */
    fun save(session: GamesSession) {
        if (!runCatching { prefs.edit().putString(KEY, session.toJson().toString()).commit() }.getOrDefault(false)) {
            throw GamesAPIError.SecureStorage
        }
    }

    fun clear() {
        prefs.edit().remove(KEY).commit()
    }
}
