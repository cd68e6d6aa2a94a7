/*
 * Turns an HTTP response body into a short, single-line text summary. A blank body gives null. A
 * body that is neither declared as HTML nor starts with a tag comes back as its first 512
 * characters, with no status prefix. Anything else has script and style blocks and tags removed,
 * six entities decoded and whitespace collapsed, and is then cut to 256 characters and prefixed
 * with "HTTP " plus the status when the status is positive.
 */
package app.rtc3;

public abstract class HtmlText {
  public static final kotlin.text.Regex SCRIPT_STYLE_PATTERN = new kotlin.text.Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>");
  public static final kotlin.text.Regex TAG_PATTERN = new kotlin.text.Regex("(?s)<[^>]+>");
  public static final kotlin.text.Regex WHITESPACE_PATTERN = new kotlin.text.Regex("\\s+");

  public static String toSummary(int status, String body, String contentType) {
    String statusPrefix = null;
    if (kotlin.text.StringsKt.isBlank(body)) {
      return null;
    }
    // The match ignores case, so a content type such as "Text/HTML; charset=utf-8" takes the
    // stripping path.
    if (contentType == null || !kotlin.text.StringsKt.contains(contentType, "text/html", true)) {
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
      // A JSON body such as "{\"error\":1}" returns here, while "  <html>…" served as text/plain
      // goes on to be stripped.
      if (!kotlin.text.StringsKt.startsWith(rest.toString(), "<", false)) {
        // Returned raw: not trimmed, whitespace not collapsed, and without the status prefix.
        return kotlin.text.StringsKt.take(body, 512);
      }
    }
    String replacement = " ";
    // Whole script and style elements, contents included, are replaced first, so their code never
    // reaches the summary. The back-reference makes the close tag match the open tag, and the lazy
    // match stops at the first such close.
    String withoutScripts = SCRIPT_STYLE_PATTERN.replace(body, replacement);
    // Entities are decoded after tags are removed, so an encoded "&lt;b&gt;" stays as the text
    // "<b>".
    String decoded = kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(TAG_PATTERN.replace(withoutScripts, replacement), "&nbsp;", replacement, true), "&lt;", "<", true), "&gt;", ">", true), "&quot;", "\"", true), "&#39;", "'", true), "&amp;", "&", true);
    String string = kotlin.text.StringsKt.trim((CharSequence) WHITESPACE_PATTERN.replace(decoded, replacement)).toString();
    if (status > 0) {
      statusPrefix = unnamed.StringFormat.concatNumber(status, "HTTP ");
    }
    // If stripping leaves nothing, the result is only the status prefix, or null when status is 0
    // or negative.
    if (kotlin.text.StringsKt.isBlank(string)) {
      return statusPrefix;
    }
    // The 256-character cut applies to the text alone; the prefix is added on top of it.
    String shortened = kotlin.text.StringsKt.take(string, 256);
    return statusPrefix != null ? unnamed.StringFormat.concatThree(statusPrefix, ": ", shortened) : shortened;
  }
}
