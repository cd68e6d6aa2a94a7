// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop), which no registry serves; only the field the app reads is here.
package com.yalantis.ucrop;

import android.graphics.Bitmap;

public class UCropActivity {
  /** The format a cropped image is saved in unless another is asked for (R8 name D). */
  public static final Bitmap.CompressFormat D = Bitmap.CompressFormat.JPEG;
}
