/*
 * Orders indexed strings by the Boolean result of WhipClient.isHighProfileH264 for each value,
 * checked against the same source list and window. The whipClient constructor argument is not
 * stored.
 */
package app.rtc3;

import java.util.ArrayList;
import java.util.Comparator;

public final class SourceNameComparator implements Comparator<kotlin.collections.IndexedValue<String>> {
  public final ArrayList sources;
  public final int startIndex;
  public final int endIndex;

  public SourceNameComparator(WhipClient whipClient, ArrayList sources, int startIndex, int endIndex) {
    this.sources = sources;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  @Override
  public final int compare(kotlin.collections.IndexedValue<String> obj, kotlin.collections.IndexedValue<String> obj2) {
    String str = obj.getValue();
    // The window handed over starts one past startIndex and ends at endIndex.
    int index = this.startIndex + 1;
    int endIndex = this.endIndex;
    ArrayList sources = this.sources;
    // compareValues places false before true, so a value that tests false sorts ahead of one that
    // tests true; a false and a true give a negative result.
    return kotlin.comparisons.ComparisonsKt.compareValues(WhipClient.isHighProfileH264(index, endIndex, str, sources), WhipClient.isHighProfileH264(index, endIndex, obj2.getValue(), sources));
  }
}
