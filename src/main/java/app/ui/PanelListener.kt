/*
 * Callbacks a panel uses to ask its host to minimize or maximize it.
 */
package app.ui

interface PanelListener {
    fun onMinimize()
    fun onMaximize()
}
