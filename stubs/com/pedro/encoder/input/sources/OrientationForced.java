// Stand-in for RootEncoder's OrientationForced (com.pedro.encoder.input.sources), whose library is not served.
package com.pedro.encoder.input.sources;

public enum OrientationForced {
  NONE
}
