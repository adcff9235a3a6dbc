// Stand-in for Google Fit's DataSource (play-services-fitness is not served): only the members this app calls,
// with a plain constructor for whoever fills the in-memory Fit history.
package com.google.android.gms.fitness.data;

public final class DataSource {
    private final DataType dataType;
    private final String name;
    private final String appPackageName;
    private final Device device;

    public DataSource(DataType dataType, String name, String appPackageName, Device device) {
        this.dataType = dataType;
        this.name = name;
        this.appPackageName = appPackageName;
        this.device = device;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public Device getDevice() {
        return device;
    }
}
