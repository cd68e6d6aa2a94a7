package app.rtc3;

public abstract class HtmlText {
  public static final text.RegexPattern SCRIPT_STYLE_PATTERN = new text.RegexPattern("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>");
  public static final text.RegexPattern TAG_PATTERN = new text.RegexPattern("(?s)<[^>]+>");
  public static final text.RegexPattern WHITESPACE_PATTERN = new text.RegexPattern("\\s+");

  /**
   * Returns null for a blank body. A non-blank body with no usable text returns just the status
   * prefix, or null when status is zero or less.
   */
  public static String toSummary(int status, String body, String contentType) {
    String statusPrefix = null;
    if (text.StringUtils.isBlank(body)) {
      return null;
    }
    if (contentType == null || !text.StringUtils.contains(contentType, "text/html", true)) {
      // Bodies not declared as HTML are only stripped when they start with a tag.
      int length = body.length();
      int index = 0;
      CharSequence rest;
      while (true) {
        if (index >= length) {
          rest = "";
          break;
        }
        if (!kotlin.text.CharsKt.isWhitespace(body.charAt(index))) {
          rest = body.subSequence(index, body.length());
          break;
        }
        index++;
      }
      // Plain bodies come back raw, cut to 512 characters, with no status prefix.
      if (!text.LongParser.startsWith(rest.toString(), "<", false)) {
        return text.StringUtils.take(512, body);
      }
    }
    String replacement = " ";
    // Script and style blocks go before tags are removed, so their contents never turn into text.
    String withoutScripts = SCRIPT_STYLE_PATTERN.replace(body, replacement);
    // Entities are decoded after tags are removed, so an encoded "&lt;b&gt;" stays as the text
    // "<b>".
    String decoded = text.LongParser.replace(text.LongParser.replace(text.LongParser.replace(text.LongParser.replace(text.LongParser.replace(text.LongParser.replace(TAG_PATTERN.replace(withoutScripts, replacement), "&nbsp;", replacement, true), "&amp;", "&", true), "&lt;", "<", true), "&gt;", ">", true), "&quot;", "\"", true), "&#39;", "'", true);
    String string = text.StringUtils.trim(WHITESPACE_PATTERN.replace(decoded, replacement)).toString();
    if (status > 0) {
      statusPrefix = unnamed.StringFormat.concatNumber(status, "HTTP ");
    }
    if (text.StringUtils.isBlank(string)) {
      return statusPrefix;
    }
    // Example: status 502 with "<h1>Bad  Gateway</h1>" yields the prefix, ": ", then "Bad
    // Gateway".
    String shortened = text.StringUtils.take(256, string);
    return statusPrefix != null ? unnamed.StringFormat.concatThree(statusPrefix, ": ", shortened) : shortened;
  }
}
