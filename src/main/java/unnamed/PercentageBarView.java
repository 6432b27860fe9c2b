/*
 * Draws one or more percentage bars stacked vertically, each filling a fraction of the width from
 * the left or from the right edge. Setters post to the view's thread and store new targets. They
 * then either jump straight to those targets or animate toward them through a shared frame
 * animation that interpolates from start values to targets. The colour alphas select one of three
 * drawing modes. A show-only index can limit drawing to a single bar that takes the full height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Arrays;

public final class PercentageBarView extends View {
  private final RectF bounds = new RectF();
  private final RectF overlayBounds = new RectF();
  private final Paint foregroundPaint = new Paint();
  private final Paint backgroundPaint = new Paint();
  /**
   * Target, start and current arrays are always replaced together, so they share one length; each
   * value is a fraction of the width, with 1.0 filling it.
   */
  private float[] targetPercentages = new float[1];
  private float[] startPercentages = new float[1];
  private float[] currentPercentages = new float[1];
  private boolean animated = true;
  private int width;
  private int height;
  /**
   * 0 fills from the left edge, and any other value fills from the right edge.
   */
  private int orientation;
  /**
   * -1, or any index outside the current array, draws every bar.
   */
  private int showOnlyIndex = -1;
  private int drawMode = 0;
  /**
   * Each current value is start + (target - start) * progress; for example, start 0.2, target 0.6
   * and progress 0.5 give 0.4.
   */
  private final FrameScheduler.FrameAnimation animationHelper = new FrameScheduler.FrameAnimation(new AccelerateDecelerateInterpolator()) {
    @Override
    public final void applyProgress(float progress) {
      for (int f = 0; f < startPercentages.length; ++f) {
        float start = startPercentages[f];
        float target = targetPercentages[f];
        currentPercentages[f] = start + (target - start) * progress;
      }

      PercentageBarView.this.invalidate();
    }
  };

  public PercentageBarView(Context context) {
    super(context);

    // The foreground defaults to opaque and the background to fully transparent.
    foregroundPaint.setColor(0xff33b5e5);
    backgroundPaint.setColor(0x00000000);
  }

  /**
   * Sets the shared animation's finished flag, only from API 16, which is the same guard used to
   * decide whether to animate.
   */
  private void skipAnimation() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      animationHelper.finished = true;
    }
  }

  private void drawSegments(Canvas canvas) {
    if (currentPercentages.length != 0) {
      int start;
      int end;
      if ((showOnlyIndex >= 0) && (showOnlyIndex < currentPercentages.length)) {
        start = showOnlyIndex;
        end = showOnlyIndex + 1;
      } else {
        start = 0;
        end = currentPercentages.length;
      }

      // Each drawn bar gets an equal slice of the height; for example, a height of 100 with 4 bars
      // gives 25 each, while a single shown index gets all 100.
      float height = (float) this.height / (end - start);
      bounds.top = 0.0F;
      bounds.bottom = height;

      for (int x = start; x < end; ++x) {
        float percent = currentPercentages[x];

        if (this.orientation == 0) {
          bounds.left = 0.0F;
          bounds.right = percent * this.width;
        } else {
          // Right-anchored fill: a fraction of 0.25 on a width of 200 spans from 150 to 200.
          bounds.left = this.width - percent * this.width;
          bounds.right = this.width;
        }

        canvas.drawRect(bounds, this.foregroundPaint);
        bounds.top += height;
        bounds.bottom += height;
      }
    }
  }

  // 1: segments only, 2: segments with separate background segments, 0: full background fill then segments
  private void updateDrawMode() {
    // A transparent background needs no track (mode 1). Two translucent colours draw the track
    // only beside each bar so they never blend (mode 2). The third test is true exactly when the
    // foreground alpha is 255 (mode 0). A translucent foreground over an opaque background also
    // uses mode 2.
    int alphaTrackColor = backgroundPaint.getAlpha();
    int alphaProgressColor = foregroundPaint.getAlpha();

    if (alphaTrackColor == 0) {
      drawMode = 1;
    } else if ((alphaProgressColor != 255) && (alphaTrackColor != 255)) {
      drawMode = 2;
    } else if (((alphaProgressColor == 255) && (alphaTrackColor != 255)) || (alphaProgressColor == 255)) {
      drawMode = 0;
    } else {
      drawMode = 2;
    }

  }

  public final void setAnimated(boolean animated) {
    this.animated = animated;

    // Turning animation off sets the running animation's finished flag; current values stay where
    // they are.
    if (!this.animated) {
      this.skipAnimation();
    }

  }

  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (canvas != null) {
      if (drawMode == 1) {
        drawSegments(canvas);
      } else if (drawMode == 2) {
        if (currentPercentages.length != 0) {
          int startIndex;
          int endIndex;
          if ((showOnlyIndex >= 0) && (showOnlyIndex < currentPercentages.length)) {
            startIndex = showOnlyIndex;
            endIndex = showOnlyIndex + 1;
          } else {
            startIndex = 0;
            endIndex = currentPercentages.length;
          }

          // In mode 2, each row paints the filled part with the foreground and only the remainder
          // with the background, so the two rectangles never overlap.
          float percentHeight = (float) this.height / (endIndex - startIndex);
          bounds.top = 0.0F;
          bounds.bottom = percentHeight;
          overlayBounds.top = 0.0F;
          overlayBounds.bottom = percentHeight;

          for (int k = startIndex; k < endIndex; ++k) {
            float percentWidth = currentPercentages[k];
            if (this.orientation == 0) {
              bounds.left = 0.0F;
              bounds.right = percentWidth * this.width;
              overlayBounds.right = this.width;
              overlayBounds.left = bounds.right;
            } else {
              bounds.left = this.width - percentWidth * this.width;
              bounds.right = this.width;
              overlayBounds.right = bounds.left;
              overlayBounds.left = 0.0F;
            }

            canvas.drawRect(bounds, foregroundPaint);
            canvas.drawRect(overlayBounds, backgroundPaint);
            bounds.top += percentHeight;
            bounds.bottom += percentHeight;
            overlayBounds.top += percentHeight;
            overlayBounds.bottom += percentHeight;
          }
        }

      } else if (drawMode == 0) {
        // In mode 0, the opaque foreground is painted directly over a full background fill.
        canvas.drawColor(backgroundPaint.getColor());
        drawSegments(canvas);
      }

    }
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    // These stored sizes scale fractions to pixels in the drawing code, which resets each
    // rectangle's edges before use.
    this.width = w;
    this.height = h;
    this.bounds.set(0.0F, 0.0F, 0.0F, h);
    this.overlayBounds.set(0.0F, 0.0F, 0.0F, h);
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public final void setBackgroundColor(int color) {
    backgroundPaint.setColor(color);
    this.updateDrawMode();
    invalidate();
  }

  public final void setForegroundColor(int color) {
    foregroundPaint.setColor(color);
    this.updateDrawMode();
    invalidate();
  }

  public final void setOrientation(int orientation) {
    this.orientation = orientation;
    invalidate();
  }

  public final void setPercentage(float percentage) {
    this.post(new Runnable() {
      @Override
      public final void run() {
        // Runs on the view's thread; nothing happens when the single target already equals
        // percentage.
        if ((targetPercentages.length != 1) || (targetPercentages[0] != percentage)) {
          PercentageBarView.this.skipAnimation();
          if (targetPercentages.length != 1) {
            // Switching from several bars to one resets start and current to 0, so an animated
            // change grows from empty.
            targetPercentages = new float[]{percentage};
            startPercentages = new float[]{0.0F};
            currentPercentages = new float[]{0.0F};
          } else {
            targetPercentages[0] = percentage;
          }

          boolean animate;
          // Animates only from API 16 and when animated is set; otherwise current jumps straight
          // to target.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && animated) {
            animate = true;
          } else {
            animate = false;
          }

          if (!animate) {
            System.arraycopy(targetPercentages, 0, currentPercentages, 0, targetPercentages.length);
          } else {
            // Starts from the values on screen, clears finished, sets the start time to -1 and
            // registers with the shared frame scheduler.
            System.arraycopy(currentPercentages, 0, startPercentages, 0, currentPercentages.length);
            animationHelper.finished = false;
            animationHelper.startTimeNanos = -1.0D;
            FrameScheduler.getInstance().addAnimation(animationHelper);
          }
        }

      }
    });
  }

  public final void setPercentagesNoMode(final float[] percentages) {
    this.post(new Runnable() {
      @Override
      public final void run() {
        // Arrays.equals compares both length and values, so an identical update is skipped.
        if (!Arrays.equals(percentages, targetPercentages)) {
          PercentageBarView.this.skipAnimation();
          // A length change reallocates all three arrays filled with zeros, so new bars animate up
          // from 0.
          if (targetPercentages.length != percentages.length) {
            targetPercentages = new float[percentages.length];
            startPercentages = new float[percentages.length];
            currentPercentages = new float[percentages.length];
          }

          // Copies into the view's own array, so later changes to the caller's array don't affect
          // the targets.
          System.arraycopy(percentages, 0, targetPercentages, 0, percentages.length);

          boolean animate;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && animated) {
            animate = true;
          } else {
            animate = false;
          }

          if (!animate) {
            System.arraycopy(targetPercentages, 0, currentPercentages, 0, targetPercentages.length);
          } else {
            System.arraycopy(currentPercentages, 0, startPercentages, 0, currentPercentages.length);
            animationHelper.finished = false;
            animationHelper.startTimeNanos = -1.0D;
            FrameScheduler.getInstance().addAnimation(animationHelper);
          }
        }
      }
    });
  }

  public final void setShowOnlyIndex(int showOnly) {
    // Only stored, with no invalidate, so the change appears at the next redraw.
    this.showOnlyIndex = showOnly;
  }
}
