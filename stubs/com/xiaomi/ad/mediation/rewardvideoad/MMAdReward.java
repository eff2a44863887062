// Stand-in for Xiaomi's rewarded video ad: the reward handed out.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
}
