/*
 * Holds an account identity with a cookie and CSRF token, and round-trips them through JSON;
 * from() reads the same keys toJson() writes, and getString throws when a key is missing.
 */
package com.belsatra.stevesgames.core

import org.json.JSONObject

data class GamesSession(
    val account: GamesIdentity,
    val cookie: String,
    val csrf: String
) {
    fun toJson(): JSONObject = JSONObject().put("account", account.toJson()).put("cookie", cookie).put("csrf", csrf)

    companion object {
        fun from(o: JSONObject): GamesSession = GamesSession(
            GamesIdentity.from(o.getJSONObject("account")),
            o.getString("cookie"),
            o.getString("csrf")
        )
    }
}
