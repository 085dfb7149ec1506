/*
 * Holds one point-style choice: the drawable and label that PointStyleAdapter shows.
 */
package app.layers

import android.content.Context
import android.graphics.drawable.Drawable

public data class PointStyleRowItem(
    private val context: Context,
    val drawable: Drawable,
    val label: String,
)
