/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 bitmap, which gives a 2:1
 * ratio, and with at-most limits. It checks three cases: the drawable's ratio is kept, a named
 * ancestor's size times the ratio caps the view, and an ancestor id that no view in the hierarchy
 * carries leaves only the spec limits in force.
 */
package com.norteto.ceramah.ustad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One activity per test instance; every view is created in its context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String parentId, String ratio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height");
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId)
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    private static int spec(int size) {
        // AT_MOST makes each size an upper bound, so the view may come out smaller than offered.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresToTheDrawableRatioWithinTheLimits() {
        AspectRatioImageView view = view(null, null);
        view.measure(spec(400), spec(400));
        // At most 400 each way: width 400 at 2:1 needs height 200, which fits.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void capsToAFractionOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        AspectRatioImageView view = view("@android:id/content", "0.5");
        ancestor.addView(view);
        view.measure(spec(1000), spec(1000));
        // The ancestor is 300 by 300 and the ratio is 0.5, so both caps are 150; width 150 at 2:1
        // gives height 75, well under the 1000 limits.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void keepsTheSpecLimitsWhenNoAncestorHasTheId() {
        // No view in the activity's hierarchy carries this id, so the result matches the uncapped
        // case: 400 by 200.
        AspectRatioImageView view = view("@android:id/list", "0.5");
        activity.setContentView(view);
        view.measure(spec(400), spec(400));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
