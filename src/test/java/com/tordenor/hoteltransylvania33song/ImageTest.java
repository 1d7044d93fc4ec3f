/*
 * Checks AspectRatioImageView's measuring against hand-worked sizes, and checks that Glide picks
 * up the app's configuration. view() builds the view from an attribute set, as inflation would,
 * and measure() turns a pair of specs into a "WxH" string. Each case builds a new view, so no
 * measure result carries over.
 */
package com.tordenor.hoteltransylvania33song;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView as a layout declares it, padded by 10, showing a 100x50 drawable. */
    private View view(String adjust, String widthRatio) {
        // The referenceView "@id/recycler" is what lets the third case find the FrameLayout given
        // R.id.recycler as its reference ancestor.
        View view = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        ((AspectRatioImageView) view).setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresAsItsCommentsSay() {
        // Both flags, 300x200 available: 300x150 plus padding. Width only, 300 wide: height 150 plus padding.
        assertEquals("320x170", measure(view("width|height", "1.0"), 320, AT_MOST, 220, AT_MOST));
        // EXACTLY 320 fixes the width; UNSPECIFIED leaves the height to come from the 2:1
        // drawable.
        assertEquals("320x170", measure(view("width", "1.0"), 320, EXACTLY, 0, UNSPECIFIED));
        // Capped by half of its 400x300 reference ancestor: 180 wide plus padding.
        FrameLayout frame = new FrameLayout(context);
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new LayoutParams(400, 300));
        View view = view("width|height", "0.5");
        frame.addView(view);
        // Measuring the frame also measures its child. 200 wide in all leaves 180 inside the
        // padding, and the 2:1 drawable makes that 90 high, so 110 with padding.
        measure(frame, 400, EXACTLY, 300, EXACTLY);
        assertEquals("200x110", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void glideStartedInTheAppAppliesGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is looked up as a declared method; if it is
        // renamed, this throws NoSuchMethodException.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton from the app context, so the format it reports is the one
        // the app's configuration set.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
