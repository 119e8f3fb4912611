// Stand-in for the ad SDK's banner view (no served package): a plain grey banner of its size,
// which loading a request fills; the request's keywords become its content description.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    private final AdSize size;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
    }

    /**
     * The SDK requests an ad here; this stub only turns the banner grey.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(0xff9e9e9e);
        setContentDescription(request.keywords.toString());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.width * density), widthSpec),
                resolveSize(Math.round(size.height * density), heightSpec));
    }
}
