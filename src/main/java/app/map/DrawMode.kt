package app.map

/** How the map controller treats map input: DRAWING while the draw tools may take it. */
enum class DrawMode { NONE, DRAWING }
