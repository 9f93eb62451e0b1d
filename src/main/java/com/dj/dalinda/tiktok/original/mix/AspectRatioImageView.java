package com.dj.dalinda.tiktok.original.mix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class allows an ImageView to be sized preserving the aspect ratio of the image contained in the ImageView. By
 * default, neither dimension of the View is adjusted; the adjustDimensions attribute selects which dimension is
 * derived from the other. When both flags are set, the image is scaled to fit inside the available width and height.
 * <p/>
 * A "reference view" may be specified. This allows one of the View's ancestor views, scaled by the width and height
 * ratios, to define a boundary within which this View's image will be fitted.
 */
public class AspectRatioImageView extends ImageView {
	/** Set by flag 1 of adjustDimensions. On its own, the View's height is derived from its width. */
	private final boolean adjustWidth;

	/** Set by flag 2 of adjustDimensions. On its own, the View's width is derived from its height. */
	private final boolean adjustHeight;

	/** Optional ID of an ancestor view on which this View's maximum width and height depend. */
	private final int referenceViewId;

	/** The width ratio of the reference view from which to compute this View's maximum width. */
	private final double widthRatio;

	/** The height ratio of the reference view from which to compute this View's maximum height. */
	private final double heightRatio;

	/**
	 * Constructor. Initialize the attributes.
	 * 
	 * @param context
	 *            The current Context object.
	 * @param attrs
	 *            The attribute set containing the allowed attributes. The following attributes are examined:
	 * 
	 *            <pre>
	 *   - {@link R.styleable#AspectRatioImageView_adjustDimensions adjustDimensions}: bit mask specifying whether the height
	 *    or width is to be adjusted. The default is 0, which indicates that neither dimension gets adjusted.
	 *   - {@link R.styleable#AspectRatioImageView_referenceViewId referenceViewId}: the ID specifying the view on which the
	 *    size of this view depends on. This should be one of the ancestor views within the layout. If the
	 *    referenceViewId is set, and either the heightRatio or widthRatio differs from 1.0, then the maximum width
	 *    and/or height will be adjusted accordingly. By default no reference view is used.
	 *   - {@link R.styleable#AspectRatioImageView_heightRatio heightRatio}: the ratio of the height of this view, relative
	 *    to the height of the reference view (as specified by the referenceViewId attribute). The default value
	 *    is 1.0.
	 *   - {@link R.styleable#AspectRatioImageView_widthRatio widthRatio}: the ratio of the width of this view, relative to
	 *    the width of the reference view (as specified by the referenceViewId attribute). The default value is
	 *    1.0.
	 * </pre>
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a;
		int flags;

		// Unpack the attributes.

		a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		flags = a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0);
		this.adjustWidth = ((flags & 1) == 1);
		this.adjustHeight = ((flags & 2) == 2);

		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);

		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	/**
	 * Handles adjusting the View's width and/or height so that it preserves the aspect ratio of its image, while not
	 * being wider or taller than the scaled reference view (if one is set and found).
	 * 
	 * @param widthMeasureSpec
	 *            The width value to be adjusted.
	 * @param heightMeasureSpec
	 *            The height value to be adjusted.
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		boolean updateHeight = adjustHeight;
		boolean updateWidth = adjustWidth;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int pl = this.getPaddingLeft(), pt = this.getPaddingTop(), pr = this.getPaddingRight(),
				pb = this.getPaddingBottom(), hPadding = pl + pr, vPadding = pt + pb;

		double maxWidth = widthSize - hPadding, maxHeight = heightSize - vPadding;

		if ((this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			ViewGroup.LayoutParams params;
			double refWidth, refHeight;
			ViewParent next;
			View parent;

			// Compute this view's maximum width and/or height based on another
			// view in the hierarchy.

			next = this.getParent();
			parent = (next instanceof View) ? (View) next : null;
			while (parent != null) {
				if (parent.getId() == this.referenceViewId) {
					params = parent.getLayoutParams();

					if (params != null) {
						// Compute the reference width.

						if (params.width > 0) {
							refWidth = params.width * this.widthRatio;
						} else {
							refWidth = parent.getMeasuredWidth() * this.widthRatio;
						}

						refWidth -= hPadding;

						// Compute the reference height.

						if (params.height > 0) {
							refHeight = params.height * this.heightRatio;
						} else {
							refHeight = parent.getMeasuredHeight() * this.heightRatio;
						}

						refHeight -= vPadding;

						// Constrain the width and height only if they are
						// greater than the positive reference width/height.

						if ((refHeight > 0) && (maxHeight > refHeight)) {
							maxHeight = refHeight;
						}

						if ((refWidth > 0) && (maxWidth > refWidth)) {
							maxWidth = refWidth;
						}
					}

					break;
				} else {
					next = parent.getParent();
					parent = (next instanceof View) ? (View) next : null;
				}
			}
		}

		final Drawable d = this.getDrawable();
		if (d != null) {
			if (updateWidth && updateHeight) {
				double h = d.getIntrinsicWidth(), v = d.getIntrinsicHeight();
				if ((h > 0) && (v > 0)) {
					double scale;

					// Fit the image inside the maximum width and height.

					scale = Math.min(Math.abs(maxWidth / h), Math.abs(maxHeight / v));
					h = (h * scale) + 0.5;
					v = (v * scale) + 0.5;

					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) h) + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int) v) + vPadding, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (updateWidth) {
				final double w, h;

				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();

				if ((w > 0) && (maxWidth > 0)) {
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) ((maxWidth * h / w) + 0.5) + vPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (updateHeight) {
				final double w, h;

				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();

				if ((h > 0) && (maxHeight > 0)) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((maxHeight * w / h) + 0.5) + hPadding,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
