/*
 * Checks several small app parts in isolation under Robolectric. These are the ad facade hiding
 * its container, AnalyticsTracker's session gating as seen through ShadowLog, AspectRatioImageView
 * sizing from layout-style attributes, MaxTextureSizeLinearLayout recording canvas limits into
 * TextureLimits, DetachingRecyclerView releasing its adapter, AnimationStarter, and Glide's decode
 * format. The analytics session and the texture limits are static state shared across tests, so
 * those tests reset it before they assert anything.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The ads facade, analytics, the custom views and Glide's configuration. */
@RunWith(RobolectricTestRunner.class)
public class SupportPartsTest {

    /**
     * Application context for views that need no activity window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void adLoaderHidesTheContainerWhenNoLoaderCanShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // The test expects GONE in the case where no loader can show, so an empty ad container
        // takes no space.
        AdLoader.loadContentAd(activity, container);
        assertEquals(View.GONE, container.getVisibility());
    }

    /**
     * Scans every message logged under the "Analytics" tag for a substring. ShadowLog keeps these
     * entries until it is cleared.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void analyticsLogsOnlyWhileASessionIsActive() {
        // Ends any session left over from another test, and the clear below makes the checks see
        // only this test's messages.
        AnalyticsTracker.endSession();
        ShadowLog.clear();
        AnalyticsTracker.trackPageView("Audio");
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());
        // Without a session, trackPageView must neither log nor enable analytics.
        assertFalse(logged("page_view"));

        a.a(new AppLaunchListener());
        // From here the test expects an app_launch log and an enabled tracker, and later page view
        // and banner calls must log their events.
        assertTrue(logged("app_launch"));
        assertTrue(AnalyticsTracker.isAnalyticsEnabled());
        AnalyticsTracker.trackPageView("Audio");
        assertTrue(logged("activity_type=Audio"));
        AnalyticsTracker.trackBannerAd();
        assertTrue(logged("banner_ad"));

        AnalyticsTracker.endSession();
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());
    }

    /**
     * Builds the view from attributes as a layout would. flags picks which sides adjustDimensions
     * may change, and capped adds a reference view id with widthRatio 0.5.
     */
    private AspectRatioImageView imageView(String flags, boolean capped) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjustDimensions, flags);
        if (capped) {
            builder.addAttribute(R.attr.referenceViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // 24 x 24 placeholder, scaled by the density
        view.setImageResource(R.drawable.ic_share_black_24dp);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheImageRatio() {
        // The drawable is square, so fixing the width at the 200 bound gives a height of 200, and
        // fixing the height at 300 gives a width of 300.
        int[] size = measure(imageView("width", false), 200, 1000);
        assertEquals(200, size[1]);
        size = measure(imageView("height", false), 1000, 300);
        assertEquals(300, size[0]);
        // With both sides adjustable the tighter bound wins: 400 x 100 yields 100 x 100.
        size = measure(imageView("width|height", false), 400, 100);
        assertEquals(100, size[0]);
        assertEquals(100, size[1]);

        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        // Adding the view under the reference with id recycler lets it find that view. The cap is
        // the reference's 300 px width times widthRatio 0.5, so even a 1000 px bound yields 150.
        AspectRatioImageView capped = imageView("width|height", true);
        reference.addView(capped);
        size = measure(capped, 1000, 1000);
        assertEquals(150, size[0]);
    }

    /**
     * Canvas that reports hardware acceleration with fixed limits, since a plain Canvas in this
     * test does not.
     */
    static class HardwareCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void maxTextureSizeLayoutRecordsOnlyHardwareLimits() {
        // TextureLimits fields are static, so they are zeroed to keep out values set by other
        // tests.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // A canvas without hardware acceleration must leave the limits at 0.
        layout.onDraw(new Canvas());
        assertEquals(0, TextureLimits.maxWidth);
        layout.onDraw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The recycler is attached through the activity's content view, so removing it later
        // detaches it from a window.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        // Removal from the window must clear the adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void animationStarterStartsOnlyOnAVisibleView() {
        View view = new View(context);
        // run() is called directly: a visible view gets the animation, while a GONE view gets
        // none.
        new AnimationStarter(view, new AlphaAnimation(0f, 1f)).run();
        assertNotNull(view.getAnimation());

        View gone = new View(context);
        gone.setVisibility(View.GONE);
        new AnimationStarter(gone, new AlphaAnimation(0f, 1f)).run();
        assertNull(gone.getAnimation());
    }

    @Test
    public void glideStartsWithTheAppsConfiguration() throws Exception {
        Glide glide = Glide.get(context);
        // decodeFormat is a private Glide field read by reflection, so this test is tied to that
        // field name. Glide.get builds the instance from the app's configuration.
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
