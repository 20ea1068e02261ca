/*
 * Lazily splits input.text into the ranges between successive matches from input.nextMatch,
 * computing one range per hasNext or next call and starting at input.startIndex. With a positive
 * limit, at most limit ranges come out and the last one holds the rest of the text. For example,
 * "a,b" with a one-character match at 1 yields 0..0 and then 2..2.
 */
package text.search

import sequence.RegexSplitInput

internal class MatchIterator(private val input: RegexSplitInput) : Iterator<IntRange> {
    // -1: next range not computed yet, 0: no more ranges, 1: next range ready in current
    private var state: Int = -1
    private var start: Int = input.startIndex.coerceIn(0, input.text.length)
    private var searchIndex: Int = start
    private var searchCount: Int = 0
    private var current: IntRange? = null

    private fun computeNext() {
        // A negative searchIndex means the final remainder range has already been handed out.
        if (searchIndex < 0) {
            state = 0
            current = null
            return
        }

        val limit = input.limit
        if (limit > 0 && ++searchCount >= limit || searchIndex > input.text.length) {
            // The remainder runs from start to the end and is empty when start equals the text
            // length; for "a," the second range is 2..1.
            current = start..input.text.lastIndex
            searchIndex = -1
        } else {
            val found = input.nextMatch(input.text, searchIndex)
            if (found == null) {
                current = start..input.text.lastIndex
                searchIndex = -1
            } else {
                val (index, length) = found
                current = start until index
                start = index + length
                // After an empty match the search moves on by one, so the same position cannot
                // match again and loop forever.
                searchIndex = start + (if (length == 0) 1 else 0)
            }
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1)
            computeNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1)
            computeNext()
        if (state == 0)
            throw NoSuchElementException()
        val result = current as IntRange
        current = null
        state = -1
        return result
    }
}
