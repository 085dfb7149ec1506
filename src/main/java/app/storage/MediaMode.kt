/*
 * Three media modes, declared in the order ALWAYS, NEVER, IF_MEDIA.
 */
package app.storage

enum class MediaMode {
    ALWAYS,
    NEVER,
    IF_MEDIA
}
