/*
 * Code that switches on this enum handles exactly two cases, XLS and ODS.
 */
package formats

/** The file types the spreadsheet export writes. */
enum class SpreadsheetFormat {
    XLS,
    ODS
}
