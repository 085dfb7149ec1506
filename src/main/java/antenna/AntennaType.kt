/*
 * Lists three antenna sources: Internal, External and ExtApp.
 */
package antenna

enum class AntennaType {
    Internal,
    External,
    ExtApp
}
