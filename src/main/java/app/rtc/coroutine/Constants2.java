/*
 * Builds a fixed string constant from a character array once, when the class is initialized.
 */
package app.rtc.coroutine;

public final class Constants2 {
    public static final String value;
    static {
        value = new String(new char[]{'u', 'm', 'i', 't', 'a', 'l', 'k'});
    }
}
