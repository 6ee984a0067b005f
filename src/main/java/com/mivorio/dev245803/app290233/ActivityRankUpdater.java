package com.mivorio.dev245803.app290233;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRankUpdater
    implements ParseCallback {

    final ActivityRankingModel ranking;
    /**
     * Reused and cleared on every call, keyed by component (package and class name).
     */
    private final Map packageWeights = new HashMap();

    private ActivityRankUpdater(ActivityRankingModel model) {
        ranking = model;
    }

    @Override
    public final void onParsed(List activities, List history) {
        packageWeights.clear();
        // Weights are reset first, so activities absent from history end at 0. Two activities of
        // one package are separate keys, so each gains the weight of its own records.
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            RankedActivity entry = (RankedActivity) activities.get(i);
            entry.weight = 0.0F;
            packageWeights.put(new ComponentName(entry.resolveInfo.activityInfo.packageName, entry.resolveInfo.activityInfo.name), entry);
        }
        // Walk the records from the end; every matched record damps the next one by 0.95
        float factor = 1.0F;
        // Three matching records of weight 1.0 give 1.0 + 0.95 + 0.9025 = 2.8525. Records that
        // match no activity neither add weight nor decay the factor.
        for (int j = history.size() - 1; j >= 0; j--) {
            ActivityTimeWeight record = (ActivityTimeWeight) history.get(j);
            RankedActivity entry = (RankedActivity) packageWeights.get(record.activity);
            if (entry != null) {
                entry.weight = entry.weight + factor * record.weight;
                factor *= 0.95F;
            }
        }
        // The resulting order comes from RankedActivity's own comparison.
        Collections.sort(activities);
    }

    ActivityRankUpdater(ActivityRankingModel model, byte unused) {
        this(model);
    }
}
