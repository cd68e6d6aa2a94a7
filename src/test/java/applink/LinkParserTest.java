/*
 * Pins down how extractPayload picks its result: which key wins in the query or the fragment, how
 * web links, missing schemes and blank input are handled, and how values are decoded.
 */
package applink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LinkParserTest {
    @Test
    public void firstPayloadKeyWinsWhateverItsPosition() {
        assertEquals("abc", LinkParserKt.extractPayload("app://open?url=x&bindData=abc"));
        // An empty bindData value does not count, so the later url value is returned.
        assertEquals("x", LinkParserKt.extractPayload("app://open?bindData=&url=x"));
    }

    @Test
    public void webLinksAreReturnedWhole() {
        // Surrounding spaces are trimmed, and an https link comes back whole even though it has a
        // bindData parameter.
        assertEquals("https://host/p?bindData=1", LinkParserKt.extractPayload(" https://host/p?bindData=1 "));
    }

    @Test
    public void linksWithoutSchemeOrPayloadAreRejected() {
        // Without a scheme, a matching key is not enough and the result is null.
        assertNull(LinkParserKt.extractPayload("open?bindData=1"));
        assertNull(LinkParserKt.extractPayload("app://open?other=1"));
        assertNull(LinkParserKt.extractPayload("   "));
    }

    @Test
    public void fragmentIsSearchedWhenQueryHasNoPayload() {
        assertEquals("frag", LinkParserKt.extractPayload("app://open?x=1#data=frag"));
    }

    @Test
    public void valuesAreDecodedAndMalformedEscapesKeptRaw() {
        // A plus sign becomes a space and %2F becomes a slash, while a bad escape such as %zz is
        // returned unchanged instead of throwing.
        assertEquals("a b/c", LinkParserKt.extractPayload("app://o?payload=a+b%2Fc"));
        assertEquals("%zz", LinkParserKt.extractPayload("app://o?payload=%zz"));
        // When a key repeats, its first value is used.
        assertEquals("first", LinkParserKt.extractPayload("app://o?link=first&link=second"));
    }
}
