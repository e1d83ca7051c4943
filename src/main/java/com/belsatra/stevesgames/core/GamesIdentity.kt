package com.belsatra.stevesgames.core

import org.json.JSONObject

/** A signed-in account as the stats server names it: its stable id and the name shown on screen. */
data class GamesIdentity(val id: String, val displayName: String) {
    /** The store scope of the account's data; made from the server's id, so never "local". */
    val scope: String get() = "account-$id"

    fun toJson(): JSONObject = JSONObject().put("id", id).put("displayName", displayName)

    companion object {
        // Throws JSONException if the id is missing; the keys must match toJson.
        fun from(o: JSONObject): GamesIdentity = GamesIdentity(o.get("id").toString(), o.optString("displayName"))
    }
}
