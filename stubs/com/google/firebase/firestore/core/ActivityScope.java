// Stand-in for Cloud Firestore's ActivityScope (com.google.firebase.firestore.core), which no registry here serves;
// only the statics the app calls (R8 names of its lambdas) are here.
package com.google.firebase.firestore.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Runs a callback once when an activity stops (used to remove listeners scoped to it). */
public final class ActivityScope {
  private ActivityScope() {}

  /** As {@link #b}, for a fragment activity. */
  public static void a(Object activity, Runnable callback) {
    if (activity instanceof Activity) b((Activity) activity, callback);
  }

  public static void b(Activity activity, Runnable callback) {
    Application application = activity.getApplication();
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityStopped(Activity stopped) {
        if (stopped == activity) {
          application.unregisterActivityLifecycleCallbacks(this);
          callback.run();
        }
      }
      @Override public void onActivityCreated(Activity a, Bundle b) {}
      @Override public void onActivityStarted(Activity a) {}
      @Override public void onActivityResumed(Activity a) {}
      @Override public void onActivityPaused(Activity a) {}
      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      @Override public void onActivityDestroyed(Activity a) {}
    });
  }
}
