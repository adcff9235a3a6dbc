/*
 * Describes a time range of samples for one data type, with its bounds held as Dates and converted
 * to and from epoch milliseconds for storage in GFitPreferences.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import com.lorvirix.axon.managers.uploader.HealthFitDataType;

import java.util.Date;

public class GFitUploadBlock {

    public Date from;
    public Date to;
    public HealthFitDataType dataType;

    public GFitUploadBlock(HealthFitDataType dataType, Date from, Date to) {
        this.from = from;
        this.to = to;
        this.dataType = dataType;
    }

    public GFitUploadBlock(HealthFitDataType dataType, long fromMillis, long toMillis) {
        this.from = new Date(fromMillis);
        this.to = new Date(toMillis);
        this.dataType = dataType;
    }

    public HealthFitDataType getDataType() {
        return this.dataType;
    }

    public Date getFrom() { return this.from; }

    public long getFromMillis() { return from.getTime(); }

    /**
     * Built from the type's string and both bounds in milliseconds; for example, bounds of 1000
     * and 2000 give "<type>_1000_2000", so calling setFrom, setTo or updateFrom changes the ID
     * under which the block is stored and removed.
     */
    public String getId() {
        return this.dataType + "_" + this.from.getTime() + "_" + this.to.getTime();
    }

    public Date getTo() { return this.to; }

    public long getToMillis() { return to.getTime(); }

    public void setFrom(Date from) {
        this.from = from;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public void updateFrom(Date from) {
        this.from = from;
    }
}
