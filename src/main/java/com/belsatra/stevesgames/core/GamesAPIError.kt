/*
 * Errors the games client raises. Each one carries a user-facing message as its Exception message.
 * Response also keeps the HTTP status code, and the fixed cases are singletons.
 */
package com.belsatra.stevesgames.core

sealed class GamesAPIError(message: String) : Exception(message) {
    class Response(val code: Int, message: String) : GamesAPIError(message)
    class Network(message: String) : GamesAPIError(message)
    object InvalidResponse : GamesAPIError("The games server returned an unexpected response. Please try again.")
    object MissingSession : GamesAPIError("Please sign in again. Your pending results are still on this device.")
    object SecureStorage : GamesAPIError("Could not securely save your sign-in on this device. Please try again.")
}
