/*
 * Counts how many bytes a range of UTF-16 chars takes when encoded as UTF-8. It walks the chars
 * one at a time, classifies each by its code unit value, and allocates nothing.
 */
package io.stream

@JvmOverloads
@JvmName("size")
fun String.utf8Size(beginIndex: Int = 0, endIndex: Int = length): Long {
    require(beginIndex >= 0) { "beginIndex < 0: $beginIndex" }
    require(endIndex >= beginIndex) { "endIndex < beginIndex: $endIndex < $beginIndex" }
    require(endIndex <= length) { "endIndex > string.length: $endIndex > ${length}" }

    var result = 0L
    var i = beginIndex
    while (i < endIndex) {
        val c = this[i].toInt()
        when {
            c < 0x80 -> {
                result++
                i++
            }
            c < 0x800 -> {
                result += 2
                i++
            }
            c < 0xd800 || c > 0xdfff -> {
                result += 3
                i++
            }
            else -> {
                val low = if (i + 1 < endIndex) this[i + 1].toInt() else 0
                if (c > 0xdbff || low < 0xdc00 || low > 0xdfff) {
                    result++
                    i++ // Surrogate (not a pair).
                } else {
                    result += 4
                    i += 2 // Surrogate pair (a valid code point).
                }
            }
        }
    }

    return result
}
