/*
 * Pairs a uuid used for selection with the text shown and searched.
 */
package app.layers

data class FilteredListItem(val uuid: String, val displayName: String)
