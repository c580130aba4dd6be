/*
 * Sizes an ImageView to keep its drawable's proportions. The constructor reads the adjust bits and
 * the ancestor ratios once from XML attributes. onMeasure then works out the content space left
 * after padding and may cap it to a fraction of a named ancestor's size. It turns that space into
 * EXACTLY measure specs that keep the drawable's aspect ratio before handing them to ImageView.
 * With no drawable, or with no adjust bit set, ImageView measures as usual.
 */
package com.norteto.ceramah.ustad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Fractions of the ancestor's size used for the cap in onMeasure. Both default to 1.0, and
     * while both stay 1.0 the ancestor walk is skipped even if parentId is set.
     */
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 adjusts width, bit 2 adjusts height, so 3 adjusts both.
        // The default 0 leaves plain ImageView measuring.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // Without an ancestor id the cap below is skipped.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycling hands the TypedArray back, so it has to follow the last read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content space left by the parent's spec after padding. With an UNSPECIFIED spec the size
        // can be 0, and the value goes negative when padding is larger than the size.
        double maxWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - hPadding);
        double maxHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - vPadding);
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Limit the size to a fraction of the ancestor with the configured id
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's width from its last measure
                        // pass is used instead. Example: an ancestor 1000 px wide with widthRatio
                        // 0.5 and hPadding 20 gives a cap of 480.
                        double parentWidth = parentParams.width > 0 ? (double) parentParams.width : (double) parent.getMeasuredWidth();
                        double ancestorMaxWidth = (this.widthRatio * parentWidth) - ((double) hPadding);
                        double ancestorMaxHeight;
                        if (parentParams.height > 0) {
                            ancestorMaxHeight = (((double) parentParams.height) * this.heightRatio) - ((double) vPadding);
                        } else {
                            double parentHeight = (double) parent.getMeasuredHeight();
                            ancestorMaxHeight = (parentHeight * this.heightRatio) - ((double) vPadding);
                        }
                        // The cap can only shrink the space. A cap of zero or less, as with an
                        // ancestor not yet measured, is ignored.
                        if (ancestorMaxWidth > 0.0d && maxWidth > ancestorMaxWidth) {
                            maxWidth = ancestorMaxWidth;
                        }
                        if (ancestorMaxHeight > 0.0d && maxHeight > ancestorMaxHeight) {
                            maxHeight = ancestorMaxHeight;
                        }
                    }
                    break;
                } else {
                    // The walk ends at the root, whose parent is not a view.
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth && this.adjustHeight) {
            double dWidth = (double) drawable.getIntrinsicWidth();
            double dHeight = (double) drawable.getIntrinsicHeight();
            // Drawables with no intrinsic size report -1, so no proportions can be derived from
            // them.
            if (dWidth <= 0.0d || dHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Fits inside both limits. A 200x100 drawable in 300x400 gives multipliers 1.5 and 4,
            // so the scale is 1.5 and the content is 300x150, with padding added back to both
            // EXACTLY specs. Math.abs keeps the scale non-negative when padding exceeds the spec
            // size.
            double widthMultiplier = Math.abs(maxWidth / dWidth);
            double scale = Math.min(widthMultiplier, Math.abs(maxHeight / dHeight));
            // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
            int widthMS = View.MeasureSpec.makeMeasureSpec(((int) (((dWidth * scale) + 0.5d))) + hPadding, MeasureSpec.EXACTLY);
            super.onMeasure(widthMS, View.MeasureSpec.makeMeasureSpec(((int) (((dHeight * scale) + 0.5d))) + vPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustWidth) {
            double dWidth = (double) drawable.getIntrinsicWidth();
            if (dWidth <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double dHeight = (double) drawable.getIntrinsicHeight();
            // The width spec passes through unchanged and the height follows from it. maxWidth 300
            // with a 200x100 drawable gives a height of 150 plus vertical padding.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(((int) (((maxWidth * dHeight) / dWidth) + 0.5d)) + vPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustHeight) {
            double dHeight = (double) drawable.getIntrinsicHeight();
            if (dHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double dWidth = (double) drawable.getIntrinsicWidth();
            // The height spec passes through unchanged and the width follows from it. maxHeight
            // 400 with a 200x100 drawable gives a width of 800 plus horizontal padding.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(((int) (((maxHeight * dWidth) / dHeight) + 0.5d)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
