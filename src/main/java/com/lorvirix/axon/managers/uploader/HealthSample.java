/*
 * Models one health reading (kind, value as text, unit, time range, optional id, source app and
 * device). A sample is assembled through the nested HealthSampleBuilder and serialized to Gson
 * objects under "c_"-prefixed keys, one object per sample, gathered into an array. Type and
 * subtype are read from the HealthFitDataType each time they are needed, while the unit is copied
 * from it once, when the builder sets the kind. Dates are formatted by a CortexParser that is
 * fetched from Koin during serialization, so that component has to be registered before any sample
 * is serialized.
 */
package com.lorvirix.axon.managers.uploader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.contextobjects.CortexParser;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class HealthSample {

    // JSON property names of a health sample
    public static String HealthDataType = "c_type";
    public static String HealthDataSubtype = "c_subtype";
    public static String HealthDataData = "c_data";
    public static String HealthDataStartDate= "c_start";
    public static String HealthDataEndDate = "c_end";
    public static String HealthDataUUID = "c_uuid";
    public static String HealthDataSource = "c_source";
    /**
     * The keys "name" and "bundle" are nested inside the c_source object. The keys "UDID", "model"
     * and "manufacturer" are nested inside the c_device object.
     */
    public static String HealthDataSourceName = "name";
    public static String HealthDataSourceBundle = "bundle";
    public static String HealthDataDevice = "c_device";
    public static String HealthDataDeviceUDID = "UDID";
    public static String HealthDataDeviceModel = "model";
    public static String HealthDataDeviceManufacturer = "manufacturer";

    public static class SampleDataSource {
        public String name;
        public String bundle;

        public String getName() {
            return name;
        }
        public String getBundle() {
            return bundle;
        }
    }

    public static class SampleDevice {
        public String manufacturer;
        public String model;
        public String uuid;

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModel() {
            return model;
        }

        public String getUuid() {
            return uuid;
        }
    }

    /**
     * The kind has to be set before serialization, because getType and getSubType dereference it
     * and throw NullPointerException when it is null.
     */
    public HealthFitDataType healthType;
    public String        data;
    public String        unit;
    public Date          start;
    public Date          end;
    public String        uuid;
    public SampleDataSource source;
    public SampleDevice device;
    public HealthSample() {
    }

    /**
     * Always writes type, subtype and data, and writes a missing date as an empty string. If date
     * formatting throws ParseException, that date key is left out entirely. The unit field is not
     * among the keys written. A data value that was never set is written as JSON null by Gson's
     * addProperty.
     */
    @NonNull
    private JsonObject getHealthSampleAsJson() {
        JsonObject sample = new JsonObject();
        sample.addProperty(HealthDataType, getType());
        sample.addProperty(HealthDataSubtype, getSubType());
        sample.addProperty(HealthDataData, getData());

        try {
            sample.addProperty(HealthDataStartDate, start != null ? KoinJavaComponent.get(CortexParser.class).stringFromDate(start, DateParseFormat.Long):"");
        } catch (ParseException e) {
            e.printStackTrace();
            AxonUtils.assertDebugModeOrNull("Start date cannot be parsed");
        }

        try {
            sample.addProperty(HealthDataEndDate, end != null ? KoinJavaComponent.get(CortexParser.class).stringFromDate(end, DateParseFormat.Long):"");
        } catch (ParseException e) {
            e.printStackTrace();
            AxonUtils.assertDebugModeOrNull("End date cannot be parsed");
        }

        if (uuid != null) {
            sample.addProperty(HealthDataUUID, uuid);
        }

        // The source object is added only when at least one of name or bundle is non-null, and
        // each of those keys is written only when its value exists.
        if (source != null && (source.getName() != null || source.getBundle() != null)) {
            JsonObject source = new JsonObject();
            if (this.source.getName() != null) {
                source.addProperty(HealthDataSourceName, this.source.getName());
            }
            if (this.source.getBundle() != null) {
                source.addProperty(HealthDataSourceBundle, this.source.getBundle());
            }

            sample.add(HealthDataSource, source);
        }

        // The device object is added only when uuid, manufacturer and model are all non-null; a
        // device with any of them missing is dropped from the output.
        if (this.device != null && this.device.getUuid() != null && this.device.getManufacturer() != null && this.device.getModel() != null) {
            JsonObject device = new JsonObject();
            if (this.device.getUuid() != null) {
                device.addProperty(HealthDataDeviceUDID, this.device.getUuid());
            }
            if (this.device.getModel() != null) {
                device.addProperty(HealthDataDeviceModel, this.device.getModel());
            }
            if (this.device.getManufacturer() != null) {
                device.addProperty(HealthDataDeviceManufacturer, this.device.getManufacturer());
            }

            sample.add(HealthDataDevice, device);
        }

        return sample;
    }

    /**
     * Keeps the list order, one JSON object per sample, and returns an empty array for an empty
     * list. A null list throws at size().
     */
    @Nullable
    public static JsonArray convertHealthSamplesListToJsonArray(List<HealthSample> list) {
        JsonArray array = new JsonArray();
        if (list.size() > 0 ) {
            for (HealthSample sample: list) {
                array.add(sample.getHealthSampleAsJson());
            }
        }

        return array;
    }

    public String getData() {
        return data;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getUuid() {
        return uuid;
    }

    public SampleDataSource getSource() {
        return source;
    }

    public String getUnit() {
        return unit;
    }

    public HealthFitDataType getHealthType() {
        return healthType;
    }

    public SampleDevice getDevice() {
        return device;
    }

    @Nullable
    public String getSubType() {
        return healthType.getSubType();
    }

    @Nullable
    public String getType() {
        return healthType.getType();
    }

    /**
     * Every setter changes the one sample created in the constructor, and build returns that same
     * instance. Calling a setter after build therefore changes an object that was already
     * returned.
     */
    public static class HealthSampleBuilder {
        public HealthSample sample;

        public HealthSampleBuilder() {
            this.sample = new HealthSample();
        }

        public HealthSample build() {
            return this.sample;
        }

        public HealthSampleBuilder setData(@Nullable String data) {
            // A null value is stored as an empty string, so it serializes as "" rather than JSON
            // null.
            this.sample.data = data == null ? "":data;
            return this;
        }

        public HealthSampleBuilder setDevice(String UUID, String manufacturer, String model) {
            this.sample.device = new SampleDevice();
            this.sample.device.uuid = UUID;
            this.sample.device.manufacturer = manufacturer;
            this.sample.device.model = model;
            return this;
        }

        public HealthSampleBuilder setHealthType(HealthFitDataType healthType) {
            this.sample.healthType = healthType;
            // The unit is fixed here, at the moment the kind is set. A null kind throws
            // NullPointerException.
            this.sample.unit = healthType.getUnit();
            return this;
        }

        public HealthSampleBuilder setStartDate(Date startDate) {
            this.sample.start = startDate;
            return this;
        }

        public HealthSampleBuilder setEndDate(Date endDate) {
            this.sample.end = endDate;
            return this;
        }

        public HealthSampleBuilder setUUID(long uuid) {
            // The uuid is stored as decimal text, so 42L becomes "42".
            this.sample.uuid = String.valueOf(uuid);
            return this;
        }

        public HealthSampleBuilder setSource(String name, String bundle) {
            this.sample.source = new SampleDataSource();
            this.sample.source.name = name;
            this.sample.source.bundle = bundle;
            return this;
        }
    }
}
