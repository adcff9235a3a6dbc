// Stand-in for Google Fit's DataType (play-services-fitness is not served): only the members this app calls.
// Each type also names the Fit scope group (fitness.<group>.read/write) its access needs.
package com.google.android.gms.fitness.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Declares no equals or hashCode, so DataTypes compare by identity, whereas Fit's DataType
 * compares by name and fields; one rebuilt by CREATOR is a new object that matches none of these
 * constants.
 */
public final class DataType implements Parcelable {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", "activity", Field.FIELD_STEPS);
    public static final DataType TYPE_STEP_COUNT_CADENCE = new DataType("com.google.step_count.cadence", "activity", Field.FIELD_RPM);
    public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("com.google.step_count.cumulative", "activity", Field.FIELD_STEPS);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", "activity", Field.FIELD_ACTIVITY);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", "activity", Field.FIELD_CALORIES);
    public static final DataType TYPE_BASAL_METABOLIC_RATE = new DataType("com.google.calories.bmr", "body", Field.FIELD_CALORIES);
    public static final DataType TYPE_POWER_SAMPLE = new DataType("com.google.power.sample", "activity", Field.FIELD_WATTS);
    public static final DataType TYPE_ACTIVITY_SAMPLES = new DataType("com.google.activity.samples", "activity", Field.FIELD_ACTIVITY_CONFIDENCE);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", "body", Field.FIELD_BPM);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", "location", Field.FIELD_DISTANCE);
    public static final DataType TYPE_SPEED = new DataType("com.google.speed", "location", Field.FIELD_SPEED);
    public static final DataType TYPE_CYCLING_WHEEL_RPM = new DataType("com.google.cycling.wheel_revolution.rpm", "location", Field.FIELD_RPM);
    public static final DataType TYPE_CYCLING_WHEEL_REVOLUTION = new DataType("com.google.cycling.wheel_revolution.cumulative", "location", Field.FIELD_REVOLUTIONS);
    public static final DataType TYPE_CYCLING_PEDALING_CUMULATIVE = new DataType("com.google.cycling.pedaling.cumulative", "activity", Field.FIELD_REVOLUTIONS);
    public static final DataType TYPE_CYCLING_PEDALING_CADENCE = new DataType("com.google.cycling.pedaling.cadence", "activity", Field.FIELD_RPM);
    public static final DataType TYPE_HEIGHT = new DataType("com.google.height", "body", Field.FIELD_HEIGHT);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", "body", Field.FIELD_WEIGHT);
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("com.google.body.fat.percentage", "body", Field.FIELD_PERCENTAGE);
    /**
     * Holds only the nutrients field, whereas Fit's nutrition type also has meal type and food
     * item fields.
     */
    public static final DataType TYPE_NUTRITION = new DataType("com.google.nutrition", "nutrition", Field.FIELD_NUTRIENTS);
    public static final DataType TYPE_HYDRATION = new DataType("com.google.hydration", "nutrition", Field.FIELD_VOLUME);

    public static final Creator<DataType> CREATOR = new Creator<DataType>() {
        @Override
        public DataType createFromParcel(Parcel in) {
            String name = in.readString();
            String scopeGroup = in.readString();
            Field[] fields = new Field[in.readInt()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(in.readString(), in.readInt());
            }
            return new DataType(name, scopeGroup, fields);
        }

        @Override
        public DataType[] newArray(int size) {
            return new DataType[size];
        }
    };

    private final String name;
    /** Stand-in only: the scope group, read by FitnessOptions. */
    public final String scopeGroup;
    private final List<Field> fields;

    DataType(String name, String scopeGroup, Field... fields) {
        this.name = name;
        this.scopeGroup = scopeGroup;
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(scopeGroup);
        dest.writeInt(fields.size());
        for (Field field : fields) {
            dest.writeString(field.getName());
            dest.writeInt(field.format);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
