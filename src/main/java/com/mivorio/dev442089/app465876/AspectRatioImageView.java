/*
 * Sizes an image view from its drawable's aspect ratio, optionally capped by an ancestor's size.
 * The constructor reads the layout attributes once into final fields. onMeasure subtracts padding
 * from the incoming specs and may shrink that area to fractions of a chosen ancestor's size. It
 * then forces one or both dimensions to EXACTLY specs derived from the drawable's intrinsic size,
 * and hands the final specs to ImageView's own measuring.
 */
package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * These ratios multiply the ancestor's width and height to form caps; both default to 1, and
     * when both are exactly 1 the ancestor search is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectFlags holds flags: bit 1 derives the height from the width, bit 2 the width from the height
        int ratiosUsed = typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);
        useWidthRatio = (ratiosUsed & 1) == 1;
        useHeightRatio = (ratiosUsed & 2) == 2;
        // NO_ID means no ancestor cap, and the parent lookup in onMeasure is skipped.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
        // Every attribute is read before the TypedArray is released; reading from it afterwards is
        // not allowed.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horzPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        // Content area left after padding, kept as double so the ratio arithmetic below keeps its
        // fractions until the final rounding.
        double useableWidth = specWidthSize - horzPadding;
        double useableHeight = specHeightSize - vertPadding;

        // Walks up the parent chain and stops at the first ancestor whose id matches; if none
        // matches, the usable sizes stay as the specs gave them.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent viewParent = getParent();
            while (viewParent != null) {
                View parentView = (View) viewParent;
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size, since MATCH_PARENT and
                        // WRAP_CONTENT are negative constants; otherwise the ancestor's current
                        // measured width is used. Example: lp.width 600, widthRatio 0.5, padding
                        // 20 gives widthLimit 280.
                        double parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                        double widthLimit = parentWidth * widthRatio - horzPadding;
                        double heightLimit;
                        if (lp.height > 0) {
                            heightLimit = lp.height * heightRatio - vertPadding;
                        } else {
                            heightLimit = parentView.getMeasuredHeight() * heightRatio - vertPadding;
                        }
                        // Caps only ever shrink the usable area; a limit of zero or less is
                        // ignored.
                        if (widthLimit > 0 && useableWidth > widthLimit) {
                            useableWidth = widthLimit;
                        }
                        if (heightLimit > 0 && useableHeight > heightLimit) {
                            useableHeight = heightLimit;
                        }
                    }
                    break;
                }
                viewParent = parentView.getParent();
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            // With both flags set, the smaller scale wins so the image fits both ways. Example:
            // intrinsic 200x100 in a usable 300x300 gives scales 1.5 and 3, so scale 1.5 and a
            // 300x150 content size plus padding.
            if (useWidthRatio && useHeightRatio) {
                // scale to fit both dimensions, keeping the drawable's aspect ratio
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = Math.abs(useableWidth / intrinsicWidth);
                    double heightScale = Math.abs(useableHeight / intrinsicHeight);
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int measuredWidth = (int) (intrinsicWidth * scale + 0.5) + horzPadding;
                    int measuredHeight = (int) (intrinsicHeight * scale + 0.5) + vertPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Drawables with no intrinsic size report -1, so they fall back to ordinary
                    // ImageView measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    int measuredHeight = (int) (useableWidth * intrinsicHeight / intrinsicWidth + 0.5) + vertPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    int measuredWidth = (int) (useableHeight * intrinsicWidth / intrinsicHeight + 0.5) + horzPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
