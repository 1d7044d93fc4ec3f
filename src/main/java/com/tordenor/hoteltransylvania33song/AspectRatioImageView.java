/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads the XML attributes once into final fields: which dimensions to adjust, and an optional
 * ancestor whose size, scaled by two ratios, caps the space available. onMeasure takes the content
 * area from the incoming specs minus padding and may clamp it by that ancestor. It then chooses a
 * sizing mode from the flags and passes EXACTLY specs to ImageView's onMeasure, or the original
 * specs when there is no drawable or its intrinsic size is unusable.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is read as bits: 1 sets adjustWidth, 2 sets adjustHeight, 3 sets both; the
        // default 0 leaves measuring entirely to ImageView.
        int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        this.adjustWidth = (adjust & 0x1) == 0x1;
        this.adjustHeight = (adjust & 0x2) == 0x2;
        // NO_ID means no reference view. Both ratios default to 1.0.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every value has been copied into the final fields,
        // because it can't be read after recycle().
        a.recycle();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec)
    {
        int padX = getPaddingLeft() + getPaddingRight();
        int padY = getPaddingTop() + getPaddingBottom();
        // These are content sizes with padding removed; padding is added back to every computed
        // size before it goes into a spec.
        double matchWidth = MeasureSpec.getSize(wSpec) - padX;
        double matchHeight = MeasureSpec.getSize(hSpec) - padY;
        // Both ratios at 1.0 skip the lookup, so a reference view id alone has no effect.
        if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Walk up the hierarchy to the reference view and limit the size to its scaled dimensions
            View refView = null;
            ViewParent refViewParent = getParent();
            do
            {
                if (refViewParent == null) break;
                // Only ancestors are searched, never siblings; reaching a null parent without a
                // match leaves matchWidth and matchHeight unchanged.
                refView = (View) refViewParent;
                if (refView.getId() == referenceViewId)
                {
                    ViewGroup.LayoutParams params = refView.getLayoutParams();
                    if (params != null)
                    {
                        // A fixed positive layout size wins; MATCH_PARENT, WRAP_CONTENT or 0 fall
                        // back to the view's current measured size.
                        double refViewWidth = params.width > 0 ? params.width : refView.getMeasuredWidth();
                        double refViewHeight = params.height > 0 ? params.height : refView.getMeasuredHeight();
                        // Example: widthRatio 0.5, reference width 800 and padX 20 give a limit of
                        // 380, so a matchWidth of 600 drops to 380; limits only shrink, and a
                        // limit of 0 or less is ignored.
                        double widthLimit = widthRatio * refViewWidth - padX;
                        double heightLimit = heightRatio * refViewHeight - padY;
                        if ((widthLimit > 0) && (matchWidth > widthLimit)) {
                            matchWidth = widthLimit;
                        }
                        if ((heightLimit > 0) && (matchHeight > heightLimit)) {
                            matchHeight = heightLimit;
                        }
                    }
                    break;
                }
                refViewParent = refView.getParent();
            } while (true);
        }
        Drawable d = getDrawable();
        if (d == null)
        {
            super.onMeasure(wSpec, hSpec);
        }
        else if ((adjustWidth) && (adjustHeight))
        {
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();
            if ((dWidth <= 0) || (dHeight <= 0))
            {
                super.onMeasure(wSpec, hSpec);
            }
            else
            {
                double widthFactor = matchWidth / dWidth;
                double heightFactor = matchHeight / dHeight;
                // The smaller factor makes the drawable fit both ways, e.g. drawable 200x100 in
                // 400x400 gives factors 2 and 4, so scale 2 yields 400x200 plus padding; abs keeps
                // the factor non-negative when padding exceeds the spec size.
                double scaleFactor = Math.min(Math.abs(widthFactor), Math.abs(heightFactor));
                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                // truncating.
                double width = dWidth * scaleFactor + 0.5D;
                double height = dHeight * scaleFactor + 0.5D;

                int measureWidth = (int)width + padX;
                int measureHeight = (int)height + padY;

                super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
            }
        }
        else if (adjustWidth)
        {
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();
            if (dWidth <= 0)
            {
                super.onMeasure(wSpec, hSpec);
            }
            else
            {
                // Only the height is forced: with matchWidth 300 and a 200x100 drawable the height
                // is 150 plus padY. The width spec passes through even if the reference view
                // shrank matchWidth.
                double targetHeight = matchWidth * dHeight / dWidth;
                int measureHeight = (int)(targetHeight + 0.5D) + padY;
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
            }
        }
        else if (adjustHeight)
        {
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();
            if (dHeight <= 0)
            {
                super.onMeasure(wSpec, hSpec);
            }
            else
            {
                // Mirror of the width case: with matchHeight 150 and a 200x100 drawable the forced
                // width is 300 plus padX, and hSpec passes through unchanged.
                double targetWidth = matchHeight * dWidth / dHeight;
                int measureWidth = (int)(targetWidth + 0.5D) + padX;
                super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY), hSpec);
            }
        }
        else
        {
            // Neither flag set: the drawable's ratio is not enforced.
            super.onMeasure(wSpec, hSpec);
        }
    }
}
