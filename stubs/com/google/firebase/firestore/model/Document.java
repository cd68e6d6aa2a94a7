// Stand-in for Cloud Firestore's Document (com.google.firebase.firestore.model), which no registry here serves.
package com.google.firebase.firestore.model;

/** A document: its key (path) and its data. */
public class Document {
  private final String key;
  private final Object data;

  public Document(String key, Object data) {
    this.key = key;
    this.data = data;
  }

  public String getKey() { return key; }
  public Object getData() { return data; }
}
