// Stand-in for the ad service's banner view (the ad service is not served here): never loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
