package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * Utility class used to insert NativeExpressAdViews into the specified List of items and to
 * create banner ad views.
 */
class AdUtil {

    // The height of the ad in dp for both phones and tablets.
    private static int NATIVE_EXPRESS_AD_HEIGHT = 80;

    /**
     * Adds NativeExpressAdViews to a list of RecyclerView items.
     *
     * A NativeExpressAdView is added after every {@code ITEMS_PER_AD} starting from the {@code
     * START_AD_POSITION}} until the end of the list is reached.
     *
     * The added NativeExpressAdViews are loaded one after another: the next one is loaded
     * only after the previous one finished loading or failed.
     *
     * @param context           used for retrieving resources for the layout.
     * @param START_AD_POSITION the positing the first of the NativeExpressAdViews should be added.
     * @param ITEMS_PER_AD      the number of items before the next NativeExpressAdView is added.
     * @param mRecyclerViewItems a list to which the NativeExpressAdViews will be added to.
     * @param recyclerView the RecyclerView that acts as the container of the ad.
     */
    static void addNativeExpressAds(final Context context,
                                    final int START_AD_POSITION,
                                    final int ITEMS_PER_AD,
                                    final List<Object> mRecyclerViewItems,
                                    final RecyclerView recyclerView) {
        // Loop through the items array and place a new Native Express ad for every ITEM_PER_AD.
        for (int i = START_AD_POSITION; i <= mRecyclerViewItems.size();
             i += ITEMS_PER_AD) {
            // The bound is <= so an ad can be appended at the very end. Each insert grows the list
            // by one. With START_AD_POSITION 2, ITEMS_PER_AD 5 and 10 items, ads land at 2, 7 and
            // 12. ITEMS_PER_AD must be above zero, otherwise the loop never ends.
            final NativeExpressAdView adView = new NativeExpressAdView(context);
            adView.setAdUnitId(context.getString(R.string.my_id));
            mRecyclerViewItems.add(i, adView);
        }

        // Runs after 750 ms so the RecyclerView has had time to lay out. Until then its width and
        // view holders may not be available.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set the ad size for each NativeExpressAdView.
                    float density = context.getResources().getDisplayMetrics().density;
                    int adWidthPixel = recyclerView.getWidth();
                    int adWidth;

                    // Return the corresponding viewholder from the ViewHolder
                    // associated with the given adapter position.
                    RecyclerView.ViewHolder viewHolder =
                            recyclerView.findViewHolderForAdapterPosition(START_AD_POSITION);
                    int paddingLeftRight = 0;
                    // If no holder is bound at START_AD_POSITION yet, padding is taken as zero.
                    if (viewHolder != null) {
                        View viewItem = viewHolder.itemView;
                        if (viewItem != null) {
                            // Take into account the parent view's padding.
                            // Please note that padding parameters are in Android's pixel units.
                            paddingLeftRight = viewItem.getPaddingLeft() + viewItem.getPaddingRight();
                        }
                    }
                    // AdSize takes dp, so the pixel values are divided by density. A 1080 px width
                    // at density 3.0 gives 360 dp. Subtracting 48 px of padding (16 dp) leaves 344
                    // dp.
                    adWidth = (int) (adWidthPixel / density);
                    adWidth -= (int) (paddingLeftRight / density);
                    AdSize adSize = new AdSize(adWidth, NATIVE_EXPRESS_AD_HEIGHT);
                    // The casts assume these positions still hold the inserted ad views. Any
                    // exception here is swallowed and no ads load.
                    for (int i = START_AD_POSITION; i < mRecyclerViewItems.size(); i += ITEMS_PER_AD) {
                        NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(i);
                        adView.setAdSize(adSize);
                        // Ads stay hidden until onAdLoaded makes each one visible.
                        adView.setVisibility(View.GONE);
                    }
                    // Load the first NativeExpressAdView.
                    loadNativeExpressAd(START_AD_POSITION, ITEMS_PER_AD, mRecyclerViewItems);
                } catch (Exception ignored){}
            }
        }, 750); // Delay initialization of the ads
    }

    /**
     * Loads the first NativeExpressAdView from the mRecyclerViewItems. When an ad finishes loading,
     * the next ad is loaded until the end of the list is reached.
     */
    private static void loadNativeExpressAd(final int index,
                                            final int ITEMS_PER_AD,
                                            final List<Object> mRecyclerViewItems) {

        // Stops the load chain once the index passes the end of the list.
        if (index >= mRecyclerViewItems.size()) {
            return;
        }

        Object item = mRecyclerViewItems.get(index);
        // A non-ad item at this index ends the chain for all later ads.
        if (!(item instanceof NativeExpressAdView)) {
            return;
        }

        final NativeExpressAdView adView = (NativeExpressAdView) item;

        // Set an AdListener on the NativeExpressAdView to wait for the previous Native Express ad
        // to finish loading before loading the next ad in the items list.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The previous Native Express ad loaded successfully, call this method again to
                // load the next ad in the items list.
                adView.setVisibility(View.VISIBLE);
                // Ads load strictly one after another. The next load starts only from this
                // callback or the failure callback.
                loadNativeExpressAd(index + ITEMS_PER_AD, ITEMS_PER_AD, mRecyclerViewItems);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The previous Native Express ad failed to load. Call this method again to load
                // the next ad in the items list.
                Log.e("MainActivity", "The previous Native Express ad failed to load. Attempting to "
                        + "load the next Native Express ad in the items list.");
                // A failure still advances the chain, so one failed ad does not block the later
                // ones.
                loadNativeExpressAd(index + ITEMS_PER_AD, ITEMS_PER_AD, mRecyclerViewItems);
            }
        });
        // Load the Native Express ad.
        try {
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception ignored){}
    }

    /**
     * Returns the Native Express AdView of the item,
     * detached from its previous parent.
     */
    static View getNativeExpressAdView(Object item) {
        NativeExpressAdView nativeAdView = (NativeExpressAdView) item;
        // A view can have only one parent. Without detaching it first, adding it to a new holder
        // would throw.
        if (nativeAdView.getParent() != null) {
            ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
        }
        return nativeAdView;
    }

    static View getAdView(final Context context, boolean btmBanner) {
        // Create an ad view. Each call's listener below works on its own banner.
        final AdView adView = new AdView(context);
        // true selects BANNER and false selects SMART_BANNER.
        if (btmBanner) {
            adView.setAdSize(AdSize.BANNER);

        } else {
            adView.setAdSize(AdSize.SMART_BANNER);
        }
        adView.setAdUnitId(context.getResources().getString(R.string.my_id));
        // The banner stays hidden unless a load succeeds.
        adView.setVisibility(View.GONE);

        adView.setAdListener(new AdListener() {
            // Each listener retries exactly once. The flag is cleared after the retry is issued.
            boolean mTryAgain = true;

            public void onAdClosed() {
            }

            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Retry once, then keep the banner hidden.
                if (mTryAgain) {
                    adView.loadAd(new AdRequest.Builder().build());
                    mTryAgain = false;
                } else {
                    adView.setVisibility(View.GONE);
                }
            }

            public void onAdLeftApplication() {
            }

            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            public void onAdOpened() {
            }

        });

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad.
        adView.loadAd(adRequest);

        return adView;
    }

}
