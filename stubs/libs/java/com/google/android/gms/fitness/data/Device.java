// Stand-in for Google Fit's Device (play-services-fitness is not served): only the members this app calls.
package com.google.android.gms.fitness.data;

public final class Device {
    private final String manufacturer;
    private final String model;
    private final String uid;

    public Device(String manufacturer, String model, String uid) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
