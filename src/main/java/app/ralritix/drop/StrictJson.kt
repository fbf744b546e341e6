/*
 * Checks UTF-8 message bytes against a stricter JSON grammar and only then parses them into a
 * JSONObject. Parser walks the text with one shared cursor, recursing through value for nested
 * objects and arrays. It throws IllegalArgumentException at the first problem: a non-object top
 * level, a duplicate key, nesting deeper than 16, a non-integer number, a bad escape, an unpaired
 * surrogate or trailing content. The same text is parsed by org.json only after validation
 * returns.
 */
package app.ralritix.drop

import org.json.JSONObject

/** Strict JSON decoder that rejects duplicate keys, deep nesting and trailing content. */
object StrictJson {
    fun objectFrom(bytes: ByteArray): JSONObject {
        val text = WireRules.utf8(bytes)
        // Any violation throws here, so JSONObject is never built from rejected text.
        Parser(text).validate()
        return JSONObject(text)
    }

    private class Parser(private val source: String) {
        /**
         * Cursor into source, shared by all recursive calls; each helper leaves it just past what
         * it consumed.
         */
        private var at = 0
        fun validate() {
            whitespace()
            // The top level must be an object; an array or scalar is rejected even though value
            // would accept one.
            require(at < source.length && source[at] == '{') { "Forventet JSON-objekt." }
            value(1)
            whitespace()
            // Rejects anything after the top-level object, such as "{}{}" or "{} x".
            require(at == source.length) { "Ekstra innhold i meldingen." }
        }

        private fun whitespace() {
            while (at < source.length && source[at] in " \n\r\t") at++
        }

        private fun consume(expected: Char) {
            whitespace()
            // The cursor advances only when a character exists, and a mismatch throws.
            require(at < source.length && source[at++] == expected) { "Ugyldig JSON." }
        }

        private fun value(depth: Int) {
            whitespace()
            require(at < source.length)
            when (source[at]) {
                '{' -> {
                    // The top-level object is depth 1, so 16 nested containers pass and a 17th
                    // opening brace or bracket throws; scalars are not depth-checked.
                    require(depth <= 16) { "Meldingen har for mange nivåer." }
                    at++
                    val keys = mutableSetOf<String>()
                    whitespace()
                    if (at < source.length && source[at] == '}') {
                        at++
                        return
                    }
                    while (true) {
                        whitespace()
                        require(keys.add(string())) { "Duplikatnøkkel i JSON." }
                        consume(':')
                        value(depth + 1)
                        whitespace()
                        require(at < source.length)
                        if (source[at] == '}') {
                            at++
                            break
                        }
                        // After a comma the loop calls string(), which requires a quote, so a
                        // trailing comma like {"a":1,} is rejected.
                        consume(',')
                    }
                }

                '[' -> {
                    require(depth <= 16) { "Meldingen har for mange nivåer." }
                    at++
                    whitespace()
                    if (at < source.length && source[at] == ']') {
                        at++
                        return
                    }
                    while (true) {
                        // A trailing comma such as [1,] reaches the number branch at ']' and fails
                        // there.
                        value(depth + 1)
                        whitespace()
                        require(at < source.length)
                        if (source[at] == ']') {
                            at++
                            break
                        }
                        consume(',')
                    }
                }

                '"' -> string()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> {
                    // find may match later in the text, so the start must equal the cursor. For
                    // "012" only "0" matches, leaving '1' where a comma or closer is expected;
                    // "1.5" fails the same way at '.'.
                    val result = NUMBER.find(source, at)
                    require(result != null && result.range.first == at) { "Ugyldig JSON-verdi." }
                    at = result.range.last + 1
                }
            }
        }

        private fun literal(value: String) {
            // Only the prefix is checked; "trueX" leaves 'X' for the caller's next check to
            // reject.
            require(source.startsWith(value, at))
            at += value.length
        }

        private fun string(): String {
            require(at < source.length && source[at++] == '"')
            val out = StringBuilder()
            while (at < source.length) {
                val c = source[at++]
                if (c == '"') {
                    val value = out.toString()
                    var index = 0
                    while (index < value.length) {
                        if (value[index].isHighSurrogate()) {
                            require(
                                index + 1 < value.length &&
                                    value[index + 1].isLowSurrogate(),
                            )
                            index += 2
                            continue
                        }
                        if (value[index].isLowSurrogate()) throw IllegalArgumentException("Ugyldig Unicode.")
                        index++
                    }
                    return value
                }
                // Raw control characters must be escaped inside strings.
                require(c >= ' ')
                if (c == '\\') {
                    require(at < source.length)
                    when (val escaped = source[at++]) {
                        '"', '\\', '/' -> out.append(escaped)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            require(at + 4 <= source.length)
                            val hex = source.substring(at, at + 4)
                            // Checked by hand because toIntOrNull(16) would also accept a sign, as
                            // in "+1ab" or "-001"; four hex digits always fit a Char.
                            require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                            out.append(requireNotNull(hex.toIntOrNull(16)).toChar())
                            at += 4
                        }

                        else -> throw IllegalArgumentException("Ugyldig JSON-escape.")
                    }
                } else out.append(c)
            }
            // Reached when the input ends before the closing quote.
            throw IllegalArgumentException("Avbrutt JSON-streng.")
        }

        companion object {
            // Integers only; fractions and exponents are rejected.
            val NUMBER = Regex("-?(?:0|[1-9][0-9]*)")
        }
    }
}
