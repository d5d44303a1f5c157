/*
 * Normalizes user-entered names and Bangladeshi mobile numbers. normalizeName throws on bad input,
 * while bangladeshPhone returns null instead.
 */
package org.example.bww.dev.core.model

object ProfileRules {
    fun normalizeName(raw: String): String {
        require(raw.none { it.isISOControl() || it.category == CharCategory.FORMAT })
        val collapsed = raw.trim().replace(Regex("\\s+"), " ")
        // The limit counts code points after whitespace is collapsed, so a surrogate pair counts
        // once.
        require(collapsed.codePointCount(0, collapsed.length) <= 60)
        return collapsed
    }

    fun bangladeshPhone(raw: String): String? {
        // Bengali digits are mapped to their ASCII counterparts.
        val ascii = raw.map { ch ->
            if (ch.code in 0x09E6..0x09EF) ('0'.code + ch.code - 0x09E6).toChar() else ch
        }.joinToString("")
        var national = ascii.replace(Regex("[ ()-]"), "")
        // Both prefixes become a leading zero, so "+880 1712-345678" becomes "01712345678" and is
        // returned as "+8801712345678".
        if (national.startsWith("+880")) national = "0" + national.drop(4)
        else if (national.startsWith("880")) national = "0" + national.drop(3)
        return if (national.matches(Regex("01[3-9][0-9]{8}"))) {
            "+880" + national.drop(1)
        } else null
    }
}
