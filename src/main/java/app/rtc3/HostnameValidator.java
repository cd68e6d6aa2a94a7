/*
 * Normalizes a user-supplied host name and rejects anything that is not a multi-label DNS name.
 * Input is trimmed, lower-cased and stripped of one trailing dot. It is then checked for length,
 * for being an IPv4 literal, for label count and for the format of each label; the normalized
 * string or null is returned.
 */
package app.rtc3;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 主机名验证和规范化
 */
public abstract class HostnameValidator
{
    public static final kotlin.text.Regex hostnamePattern;

    /**
     * 规范化主机名。
     * - 去除首尾空白并转为小写
     * - 去掉末尾点
     * - 校验长度与各标签格式，IPv4 地址视为无效
     *
     * 有效则返回规范化主机名，否则返回 null。
     */
    public static final String normalizeHostname(String raw)
    {
        if (raw == null) return null;
        String lower = kotlin.text.StringsKt.trim((CharSequence) raw).toString();
        if (lower == null) return null;

        // Only one dot is removed: "Example.COM." becomes "example.com", but "a.com.." keeps a dot
        // and later fails on its empty last label.
        lower = kotlin.text.StringsKt.removeSuffix(lower.toLowerCase(Locale.US), ".");
        int len = lower.length();
        // Accepts 1 to 253 characters, the DNS limit for a name written without its trailing dot.
        boolean withinLength = 1 <= len && len < 254;
        if (!withinLength) return null;
        List<String> parts = kotlin.text.StringsKt.split(lower, new char[]{'.'}, false, 0);
        ipv4Check: {
            if (parts.size() == 4)
            {
                if (parts.isEmpty()) return null;
                Iterator<String> iterator = parts.iterator();

                while (iterator.hasNext())
                {
                    Number p = kotlin.text.StringsKt.toIntOrNull(iterator.next());
                    if (p == null)
                    {
                        break ipv4Check;
                    }
                    int value = p.intValue();
                    if (0 <= value && value < 256)
                    {
                        continue;
                    }
                    break ipv4Check;
                }
                // 四段均为 0-255 的数字，即 IPv4 地址
                return null;
            }
        }

        // Single-label names such as "localhost" are rejected.
        if (parts.size() < 2) return null;

        if (!parts.isEmpty())
        {
            Iterator<String> iter = parts.iterator();
            while (true)
            {
                if (!iter.hasNext()) break;
                String part = iter.next();
                if (!hostnamePattern.matches(part))
                {
                    return null;
                }
            }
        }

        return lower;
    }

    static
    {
        // Each label has 1 to 63 characters of a-z, 0-9 or hyphen, and neither starts nor ends
        // with a hyphen.
        kotlin.text.Regex hostnamePattern2 = new kotlin.text.Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");
        hostnamePattern = hostnamePattern2;
    }
}
