// Stand-in for Google Fit's DataReadResult (play-services-fitness is not served): only the members this app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.Collections;
import java.util.List;

public final class DataReadResult implements Result {
    private final List<DataSet> dataSets;

    public DataReadResult(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    @Override
    public Status getStatus() {
        // Always success here, whereas Fit's result carries the read's actual status.
        return Status.RESULT_SUCCESS;
    }

    public List<Bucket> getBuckets() {
        return Collections.emptyList();
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
