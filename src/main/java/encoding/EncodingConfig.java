package encoding;

/**
 * The encoder settings an AudioFormatConfig carries; no caller reads a member of it.
 */
public final class EncodingConfig {
}
