package com.lorvirix.axon.model.GoogleFit;

import java.io.Serializable;

/**
 * One Google Fit data type a permissions step asks for: its Fit type name (c_sub_type, "TYPE_..."),
 * whether it is read (1), written (2) or both (3), and whether past data may be read.
 */
public class MDPermission implements Serializable {

    public final String id;
    public final String type;
    public final String subType;
    public final int readWrite;
    public final Number order;
    public final boolean includeHistorical;

    public MDPermission(String id, String type, String subType, Number readWrite, Number order, Boolean includeHistorical) {
        this.id = id;
        this.type = type;
        this.subType = subType;
        this.readWrite = readWrite.intValue();
        this.order = order;
        this.includeHistorical = Boolean.TRUE.equals(includeHistorical);
    }

    public String getSubType() {
        return subType;
    }

    public int getReadWrite() {
        return readWrite;
    }

    public boolean includeHistorical() {
        return includeHistorical;
    }
}
