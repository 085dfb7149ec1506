package app.model

/** The CSV and GeoJSON exports name a GPS track (MediaCounter) Track. */
typealias Track = MediaCounter
