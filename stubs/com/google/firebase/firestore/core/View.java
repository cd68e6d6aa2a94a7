// Stand-in for Cloud Firestore's View (com.google.firebase.firestore.core), which no registry here serves;
// only the static the app calls (R8 name of its change-ordering lambda) is here.
package com.google.firebase.firestore.core;

import com.google.firebase.firestore.model.Document;
import java.util.Comparator;

public class View {
  private final Comparator<Document> comparator;

  public View(Comparator<Document> comparator) { this.comparator = comparator; }

  /** Removals first, then additions, then modifications and metadata changes; ties by query order. */
  public static int a(View view, DocumentViewChange first, DocumentViewChange second) {
    int result = Integer.compare(rank(first.getType()), rank(second.getType()));
    return result != 0 ? result : view.comparator.compare(first.getDocument(), second.getDocument());
  }

  private static int rank(DocumentViewChange.Type type) {
    switch (type) {
      case REMOVED: return 0;
      case ADDED: return 1;
      default: return 2;
    }
  }
}
