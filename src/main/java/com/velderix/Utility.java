package com.velderix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for handing native data to JavaScript.
 */
public class Utility {

  /**
   * Draws the drawable at its own size and returns it as base64 PNG text, without the data-URI
   * prefix.
   */
  public static String convert(Drawable drawable) {
    // createBitmap throws for sizes of zero or less, which drawables without an intrinsic size
    // report.
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
      Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    // NO_WRAP keeps the text on one line, ready for a data-URI prefix.
    return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
  }
}
