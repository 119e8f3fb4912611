// Stand-in for the ad SDK's banner view (no served package): a plain view that the app shows and
// hides; loading a request only records its keywords as the view's content description.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
        setContentDescription(request.keywords.toString());
    }
}
