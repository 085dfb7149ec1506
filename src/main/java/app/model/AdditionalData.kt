/*
 * Wraps the free text stored with a point and gives it back unchanged from toString.
 */
package app.model

/**
 * Extra data recorded with a point, kept as text in points.additional_data.
 */
class AdditionalData(val text: String) {
    override fun toString(): String = text
}
