package launch;

import android.os.Bundle;

/** Gives the extras an activity launch carries. */
public interface BundleProvider {
    Bundle buildLaunchExtras();
}
