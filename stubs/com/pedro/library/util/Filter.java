// Stand-in for RootEncoder's Filter (com.pedro.library.util), whose library is not served.
package com.pedro.library.util;

/** A change to the GL filter chain: what to do, at which position, with which filter render. */
public final class Filter {
  public enum FilterAction { SET, SET_INDEX, ADD, ADD_INDEX, CLEAR, REMOVE, REMOVE_INDEX }

  public final FilterAction filterAction;
  public final int position;
  public final Object filterRender;

  public Filter(FilterAction filterAction, int position, Object filterRender) {
    this.filterAction = filterAction;
    this.position = position;
    this.filterRender = filterRender;
  }
}
