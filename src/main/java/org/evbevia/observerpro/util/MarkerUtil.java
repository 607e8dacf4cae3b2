package org.evbevia.observerpro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Map;
import java.util.TreeMap;

/**
 * Caches one marker descriptor per colour int, created on first request and kept for the life of
 * this object.
 */
public class MarkerUtil {
  private static final String TAG = MarkerUtil.class.getSimpleName();

  // Keyed by color int.
  private final Map<Integer,BitmapDescriptor> mColorToMarker = new TreeMap<>();

  private final Context mContext;

  public MarkerUtil(Context context) {
    mContext = context;
  }

  private static BitmapDescriptor createMarkerBitmap(Context context, int fillColor) {
    // The circle radius scales with screen density; the bitmap is six radii square
    // with the circle in its center.
    // TODO should circleRadius and bitmapSize be dependent on display dimensions?
    final int dpi = context.getResources().getDisplayMetrics().densityDpi;
    // The size follows screen density. Example: at 480 dpi the radius is 30 px and the bitmap is
    // 180 px square.
    final int circleRadius = dpi / 16;
    final int bitmapSize = 3 * circleRadius * 2;
    final Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint();
    paint.setColor(fillColor);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    canvas.drawCircle(bitmapSize / 2,
                      bitmapSize / 2,
                      circleRadius,
                      paint);

    // On failure null is returned, which getMarker does not cache.
    try {
      return BitmapDescriptorFactory.fromBitmap(bitmap);
    } catch (NullPointerException e) {
      Log.e(TAG, "createMarkerBitmap: " + e.toString(), e);
      return null;
    }
  }

  /**
   * Returns a BitmapDescriptor, circular and of a certain color.
   */
  public BitmapDescriptor getMarker(int color) {
    // A failed creation (null) is not cached, so the next request tries again.
    if (mColorToMarker.containsKey(color))
      return mColorToMarker.get(color);
    final BitmapDescriptor bitmapDescriptor = createMarkerBitmap(mContext, color);
    if (bitmapDescriptor != null)
      mColorToMarker.put(color, bitmapDescriptor);
    return bitmapDescriptor;
  }
}
