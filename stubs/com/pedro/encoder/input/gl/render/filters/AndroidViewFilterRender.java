// Stand-in for RootEncoder's AndroidViewFilterRender (com.pedro.encoder.input.gl.render.filters),
// whose library is not served; GL drawing is left out.
package com.pedro.encoder.input.gl.render.filters;

import android.view.View;

public class AndroidViewFilterRender {
  protected View view;
  protected volatile boolean renderRequested;

  public void setView(View view) { this.view = view; }

  /** Queued render step: redraws the view into its surface on the next frame. */
  public static void runQueued(AndroidViewFilterRender render) {
    render.renderRequested = render.view != null;
  }
}
