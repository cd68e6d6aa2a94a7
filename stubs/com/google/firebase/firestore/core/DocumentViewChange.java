// Stand-in for Cloud Firestore's DocumentViewChange (com.google.firebase.firestore.core), which no registry here serves.
package com.google.firebase.firestore.core;

import com.google.firebase.firestore.model.Document;

/** How one document changed in a query's view. */
public final class DocumentViewChange {
  public enum Type { REMOVED, ADDED, MODIFIED, METADATA }

  private final Type type;
  private final Document document;

  public DocumentViewChange(Type type, Document document) {
    this.type = type;
    this.document = document;
  }

  public Type getType() { return type; }
  public Document getDocument() { return document; }
}
