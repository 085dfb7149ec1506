/*
 * The three editions the app can run as: release, beta and evaluation.
 */
package app.storage

enum class AppEdition { RELEASE, BETA, EVALUATION }
