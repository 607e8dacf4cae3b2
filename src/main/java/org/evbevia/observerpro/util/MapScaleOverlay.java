package org.evbevia.observerpro.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.evbevia.observerpro.R;

/**
 * Overlays a map scale like a road atlas might show in the corner of a map.
 */
public class MapScaleOverlay extends View {

  /**
   * Log tag shared by every instance. mTag is what tells instances apart in the size-change log.
   */
  private static final String TAG = MapScaleOverlay.class.getSimpleName();

  // Yuk.  Leak a Context in order to get access to eg. strings.xml.
  private final Context mContext;

  // Used in log messages during debugging.
  private final String mTag;

  private final GoogleMap mMap;
  private final Paint mPaint = new TextPaint();
  private final Rect mCanvasRect = new Rect();
  private final Point mTempPoint = new Point();

  /**
   * Number of times the bar and label are drawn on each frame, layering the white shadow until it
   * gives enough contrast.
   */
  private static final int SHADOW_REPEAT_DRAW_COUNT = 10;

  public MapScaleOverlay(Context context,
                         GoogleMap map,
                         String tag) {
    super(context);
    mContext = context;
    mMap = map;
    mTag = tag;

    Resources r = mContext.getResources();

    mPaint.setAntiAlias(true);
    mPaint.setColor(Color.BLACK);
    mPaint.setTextAlign(Paint.Align.RIGHT);
    mPaint.setTextSize(r.getDimensionPixelSize(R.dimen.map_scale_text_size));
    mPaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.map_scale_stroke_width));

    // Software layer, so that the shadow layer below is drawn.
    setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
    // The shadow radius is twice the stroke width. With zero offset this gives a white halo around
    // the black line and text.
    float shadowRadius = r.getDimensionPixelSize(R.dimen.map_scale_stroke_width) * 2.f;
    Log.d(TAG,
          "MapScaleOverlay shadow layer r=" + shadowRadius);
    mPaint.setShadowLayer(shadowRadius,  // shadow layer radius
                          0,  // horizontal distance from drawn text
                          0,  // vertical distance from drawn text
                          Color.WHITE);
  }

  /**
   * Not supported.
   *
   * <p>Do not construct using this constructor or any subclass constructors.
   *
   * @param context The Context within which to work, used to create the view
   * @param attrs   An AttributeSet
   */
  private MapScaleOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Throws right after super(), so an overlay can never exist without a map.
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   *
   * <p>Do not construct using this constructor or any subclass constructors.
   *
   * @param context       The Context within which to work, used to create the view
   * @param attrs         An AttributeSet
   * @param defStyleAttr  An attribute in the current theme that contains a
   *                      reference to a style resource that supplies default values for
   *                      the view. Can be 0 to not look for defaults.
   */
  private MapScaleOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context);
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   *
   * <p>Do not construct using this constructor or any subclass constructors.
   *
   * @param context       The Context within which to work, used to create the view
   * @param attrs         An AttributeSet
   * @param defStyleAttr  An attribute in the current theme that contains a
   *                      reference to a style resource that supplies default values for
   *                      the view. Can be 0 to not look for defaults.
   * @param defStyleRes   A resource identifier of a style resource that
   *                      supplies default values for the view, used only if
   *                      defStyleAttr is 0 or can not be found in the theme. Can be 0
   *                      to not look for defaults.
   */
  private MapScaleOverlay(Context context,
                          AttributeSet attrs,
                          int defStyleAttr,
                          int defStyleRes) {
    super(context);
    throw new UnsupportedOperationException();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.d(TAG,
          "onSizeChanged (" + mTag+ "): " + w + "x" + h);
    super.onSizeChanged(w, h, oldw, oldh);
    // onDraw measures from this rect. Until the first size change it is empty, with zero width and
    // height.
    mCanvasRect.set(0, 0, w, h);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    final Projection projection = mMap != null ?
        mMap.getProjection() :
        null;
    // Nothing is drawn while there is no map or projection.
    if (projection == null)
      return;

    // Measure the distance across the top edge of the view.
    mTempPoint.set(0, 0);
    // The scale is measured along the top edge, from the top-left pixel to the top-right pixel,
    // not along the bar's own row.
    final LatLng leftLatLng = projection.fromScreenLocation(mTempPoint);
    mTempPoint.set(mCanvasRect.width(), 0);
    final LatLng rightLatLng = projection.fromScreenLocation(mTempPoint);
    final double fullDistInMeters = SphericalUtil.computeDistanceBetween(leftLatLng, rightLatLng);
    final double halfDistInMeters = fullDistInMeters / 2.;

    final double adjustedHalfDistInMeters = adjustScaleBarLength(halfDistInMeters);
    // The bar length in pixels scales half the view width by rounded/measured distance. Example:
    // 1000 px spanning 3000 m gives a half of 1500 m, rounded to 1000 m, so the bar is
    // (1000/1500)*500 = 333 px.
    final float adjustedHalfDrawWidth = (float) (adjustedHalfDistInMeters / halfDistInMeters)
                                      * (mCanvasRect.width() / 2.f);
    
    // The label rounds to whole meters, so a bar shorter than half a meter reads as 0 m.
    final String halfDistLabel = scaleBarLengthText(mContext, (int) Math.round(adjustedHalfDistInMeters));
    // The bar is centred horizontally. The label is right-aligned to the bar's end.
    final float lineStartX = mCanvasRect.centerX() - adjustedHalfDrawWidth / 2.f;
    final float lineEndX = lineStartX + adjustedHalfDrawWidth;
    // The bar sits four stroke widths above the bottom edge, and the label baseline sits four more
    // above it.
    final float lineY = mCanvasRect.height() - mPaint.getStrokeWidth() * 4.f;
    final float textY = lineY - mPaint.getStrokeWidth() * 4.f;

    // Draw repeatedly because the shadowed text doesn't always get drawn
    // with adequate contrast.
    for (int i = 0; i < SHADOW_REPEAT_DRAW_COUNT; ++i) {
      canvas.drawLine(lineStartX, lineY, lineEndX, lineY, mPaint);
      canvas.drawText(halfDistLabel,
                      lineEndX,
                      textY,
                      mPaint);
    }
  }

  /**
   * Round a distance value down to a power of ten multiplied by
   * one, two or five.
   *
   * I.e. not detailed unless the distance is small, but covering the
   * magnitude range in factors of one, two or five.
   */
  private static double adjustScaleBarLength(double distanceInMeters) {
    // Normalises the value into [1, 10) while counting powers of ten. Example: 1500 becomes 1.5
    // with power 3, giving 1 * 10^3 = 1000. Another: 0.03 becomes 3 with power -2, giving 0.02.
    // Zero or negative input skips both loops and returns 1.
    long power = 0L;

    while (distanceInMeters >= 10.) {
      ++power;
      distanceInMeters /= 10.;
    }
    while (distanceInMeters < 1. && distanceInMeters > 0.) {
      --power;
      distanceInMeters *= 10.;
    }

    // At this point, 1. <= x < 10, or distanceInMeters <= 0.
    // Pick a factor of 1., 2. or 5., rounding down.
    double factor;
    if (distanceInMeters < 2.) {
      factor = 1.;
    } else if (distanceInMeters < 5.) {
      factor = 2.;
    } else {
      factor = 5.;
    }

    return factor * Math.pow(10., power);
  }

  private static String scaleBarLengthText(final Context context,
                                           final int distInMeters) {
    // Example: 12345 m shows as 12 km, truncated.
    if (distInMeters >= 5000) {
      // Truncate to whole km.
      return context.getResources().getString(R.string.format_distance_kilometers,
                                              distInMeters / 1000);
    }
    // Example: 1234 m shows as 1.2 km. Below 200 the value is shown in meters.
    if (distInMeters >= 200) {
      // Truncate to 0.1 km.
      return context.getResources().getString(R.string.format_distance_kilometers,
                                              (int) (distInMeters / 100) / 10.);
    }
    return context.getResources().getString(R.string.format_distance_meters,
                                            distInMeters);
  }
}
