/*
 * Caches typefaces loaded from app assets by path, so a path is loaded once as long as it
 * succeeds. A failed load returns null and is tried again on the next call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TypefaceLoader {
  private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

  public static Typeface loadTypeface(Context context, String assetPath) {
    synchronized (cache) {
      if (!cache.containsKey(assetPath)) {
        Typeface t;
        try {
          t = Typeface.createFromAsset(context.getAssets(), assetPath);
          cache.put(assetPath, t);
        } catch (Exception e) {
          return null;
        }
      }
      return cache.get(assetPath);
    }
  }
}
