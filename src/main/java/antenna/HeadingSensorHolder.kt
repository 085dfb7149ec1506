/*
 * Holds one HeadingSensor for all callers, created on first access.
 */
package antenna

object HeadingSensorHolder{
    val instance = HeadingSensor()
}
