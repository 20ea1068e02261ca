package sequence

/** Input of MatchIterator: the text, where to start, how many ranges at most, and the next-match finder. */
internal class RegexSplitInput(val text: CharSequence, val startIndex: Int, val limit: Int, val nextMatch: (CharSequence, Int) -> Pair<Int, Int>?)
