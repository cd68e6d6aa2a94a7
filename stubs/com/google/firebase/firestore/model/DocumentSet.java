// Stand-in for Cloud Firestore's DocumentSet (com.google.firebase.firestore.model), which no registry here serves;
// only the static the app calls (R8 name of its comparator lambda) is here.
package com.google.firebase.firestore.model;

import java.util.Comparator;

public final class DocumentSet {
  private DocumentSet() {}

  /** Orders by the query's comparator, then by document key. */
  public static int b(Comparator<Document> comparator, Document first, Document second) {
    int result = comparator.compare(first, second);
    return result != 0 ? result : first.getKey().compareTo(second.getKey());
  }
}
