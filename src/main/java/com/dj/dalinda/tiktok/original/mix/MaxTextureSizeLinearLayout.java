/*
 * On its first draw, this layout copies the largest bitmap width and height that a
 * hardware-accelerated canvas allows into the shared TextureLimits fields, then turns off its own
 * drawing.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that records the canvas's maximum bitmap size on its first
 * hardware-accelerated draw, then stops drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
      // Layouts skip onDraw by default, so this flag is cleared to let the first draw happen.
      this.setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
      this.setWillNotDraw(false);
  }

  /** @see android.view.View#onDraw(Canvas) */
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Canvas.isHardwareAccelerated needs API 14, and a software canvas leaves the limits
    // unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
          TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
        TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }

    // Stops any further onDraw calls for this view, so the limits are read only on the first draw.
    this.setWillNotDraw(true);
  }
}
