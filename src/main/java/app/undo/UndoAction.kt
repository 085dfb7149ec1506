/*
 * Declares the pair of calls that every draw-menu edit supplies, where undo reverses what execute
 * did.
 */
package app.undo

/**
 * One edit made from the draw menu. execute() makes the change in the project file and on the
 * map; undo() takes it back. DrawMenuController keeps the actions on its undo stack.
 */
interface UndoAction {
    fun execute()
    fun undo()
}
