/*
 * Validates a hex key string and returns its digits without the prefix. Blank input gives an empty
 * key with no error.
 */
package app.rtc3

/** xorKeyHex 解析：可选 0x 前缀 + 偶数长度 + 十六进制字符 */
object XorKeyParser {
    val hexPattern = Regex("^[0-9a-fA-F]+$")

    fun parseXorKey(raw: String): XorKeyResult {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return XorKeyResult("")
        val noPrefix = if (trimmed.startsWith("0x", true)) trimmed.substring(2) else trimmed
        if (noPrefix.isEmpty() || noPrefix.length and 1 != 0 || !hexPattern.matches(noPrefix)) {
            // The reported length is that of the trimmed input, prefix included. For example,
            // "0xabc" reports 5.
            return XorKeyResult("", PlayerError("xorKeyHex 格式非法：必须为偶数长度的十六进制字符串（可带 0x 前缀），当前长度=${trimmed.length}"))
        }
        return XorKeyResult(noPrefix)
    }
}
