// Stand-in for the ad service's reward (the ad service is not served here; no reward is ever
// given).
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
