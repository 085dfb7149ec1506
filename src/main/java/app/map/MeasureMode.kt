package app.map

/** The state of the measure tool: off, measuring a length, or measuring an area. */
enum class MeasureMode { NONE, LENGTH, AREA }
