/*
 * Hosts one ad view and handles its sizing and placement. Measuring takes the first child's size,
 * or the ad size in pixels when there is no visible child, and layout centers that child in the
 * space given. The listener, size and unit id accessors all delegate to the state object, and
 * setAdSize stores its one size as a one-element array.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.AdViewState;
import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.ays;

/**
 * Centers its first child and forwards the ad listener, size and unit id to its state.
 */
@ays
public final class b extends ViewGroup {
    private AdViewState state;

    public final AdListener getAdListener() {
        return this.state.getAdListener();
    }

    public final AdSize getAdSize() {
        return this.state.getAdSize();
    }

    public final String getAdUnitId() {
        return this.state.getAdUnitId();
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only child 0 is placed, at half the spare space on each axis relative to this view. With
        // 320 by 50 of space and a 300 by 50 child it lands at left 10, top 0. Odd spare space
        // rounds down, and a GONE child is not laid out.
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != View.GONE) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childLeft = (r - l - childWidth) / 2;
            int childTop = (b - t - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        View child = getChildAt(0);
        // With no child or a GONE child, the ad size converted to pixels gives the desired size. A
        // NullPointerException from getAdSize is logged and leaves the size at 0 by 0.
        if (child == null || child.getVisibility() == GONE) {
            AdSize adSize;
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                AdsLog.error("Unable to retrieve ad size.", e);
                adSize = null;
            }
            if (adSize != null) {
                Context context = getContext();
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            }
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        }
        // Minimums apply first, then resolveSize fits each value to the parent spec: an exact spec
        // wins and an at-most spec caps the value.
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        this.state.setAdListener(adListener);

    }

    public final void setAdSize(AdSize adSize) {
        this.state.setAdSizes(new AdSize[]{adSize});

    }

    public final void setAdUnitId(String adUnitId) {
        this.state.setAdUnitId(adUnitId);
    }

    protected b() {
        super(null);
    }
}
