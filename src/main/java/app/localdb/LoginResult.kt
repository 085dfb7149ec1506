/*
 * The outcomes of a login attempt: accepted, rejected by the server, or unreachable.
 */
package app.localdb

enum class LoginResult {
    Ok,
    WrongPassword,
    NoConnection
}
