// Stand-in for Google Fit's Bucket (play-services-fitness is not served): only the members this app calls.
// Reads here are never bucketed, so a Bucket holds no data sets.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class Bucket {
    public List<DataSet> getDataSets() {
        return Collections.emptyList();
    }
}
