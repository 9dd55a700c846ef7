package com.ixtefen.sdk.android.utils

internal object HexUtils {
    private val hexCode = "0123456789ABCDEF".toCharArray()

    /**
     * Converts a bunch of bytes into a text representation.
     *
     * @param data  The octet sequence to convert.
     * @return An upper case hexadecimal string representation of `data`.
     */
    fun toHexBinary(data: ByteArray): String {
        val r = StringBuilder(data.size * 2)
        for (b in data) {
            // toInt sign-extends negative bytes, so the shifted value is masked. For example -1
            // (0xFF) gives "F" then "F".
            r.append(hexCode[b.toInt() shr 4 and 0xF])
            r.append(hexCode[b.toInt() and 0xF])
        }
        return r.toString()
    }

    /**
     * Converts a hexadecimal text representation of an octet sequence (as produced by [toHexBinary]) back into the octet sequence.
     *
     * Both upper and lower case hexadecimal digits are accepted.
     *
     * @param s  A hexadecimal string representation of an octet sequence.
     * @return The octet sequence that is given in [s].
     * @throws IllegalArgumentException If the length is odd or the given text contains chars that don't represent hexbinary digits
     */
    fun parseHexBinary(s: String): ByteArray {
        val len = s.length
        // Rejecting odd lengths first keeps s[i + 1] in range.
        if (len % 2 != 0) throw IllegalArgumentException("hexBinary needs to be even-length: $s")
        val out = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            val h = hexToBin(s[i])
            val l = hexToBin(s[i + 1])
            if (h == -1 || l == -1) throw IllegalArgumentException("contains illegal character for hexBinary: $s")
            // For example "7f" gives 7*16+15 = 127, and "FF" gives 255, which toByte turns into
            // -1.
            out[i / 2] = (h * 16 + l).toByte()
            i += 2
        }
        return out
    }

    private fun hexToBin(ch: Char): Int {
        // -1 marks a non-hex character for the check in parseHexBinary.
        return when (ch) {
            in '0'..'9' -> ch - '0'
            in 'A'..'F' -> ch - 'A' + 10
            in 'a'..'f' -> ch - 'a' + 10
            else -> -1
        }
    }
}
