package fonts;

import android.net.Uri;

/** One font file of a family: where it is, its weight and slant, its index in a collection and its variation settings. */
public final class FontSpec {
    public final Uri uri;
    public final int ttcIndex;
    public final int weight;
    public final boolean italic;
    public final String variationSettings;

    public FontSpec(Uri uri, int ttcIndex, int weight, boolean italic, String variationSettings) {
        this.uri = uri;
        this.ttcIndex = ttcIndex;
        this.weight = weight;
        this.italic = italic;
        this.variationSettings = variationSettings;
    }
}
