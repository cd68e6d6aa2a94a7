package app.rtc3;

import java.util.ArrayList;
import java.util.Comparator;

public final class SourceNameComparator implements Comparator {
  public final ArrayList sources;
  public final int startIndex;
  public final int endIndex;

  /**
   * The WhipClient argument is not kept.
   */
  public SourceNameComparator(WhipClient whipClient, ArrayList sources, int startIndex, int endIndex) {
    this.sources = sources;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  @Override
  public final int compare(Object obj, Object obj2) {
    String str = (String) ((collections.IndexedItem) obj).value;
    int index = this.startIndex + 1;
    int endIndex = this.endIndex;
    ArrayList sources = this.sources;
    return app.error.NetSupport.compareNullable(WhipClient.isHighProfileH264(index, endIndex, str, sources), WhipClient.isHighProfileH264(index, endIndex, (String) ((collections.IndexedItem) obj2).value, sources));
  }
}
