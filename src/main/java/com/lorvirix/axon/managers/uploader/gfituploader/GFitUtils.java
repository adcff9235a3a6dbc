/*
 * Translates between the app's HealthFitDataType enum and the Google Fit DataType and Field
 * classes, and prepares Google Fit values for the backend. googleFitDataTypeFromHealthFitDataType
 * and dataTypesArrayFromHealthFitDataType turn enum values into data types, which
 * buildFitnessOptions can turn into read and write permissions. healthFitDataTypeFromGoogleFitType
 * goes the other way, using a field to tell apart enum values that share one data type.
 * interestedFieldFromHealthFitType picks the field whose value holds a sample's reading, while
 * getStringFromValue and convertToLorvirixStandarValues format and rescale those values. All
 * methods are static and keep no state, so they can be called in any order.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.data.Value;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.utils.AxonLogger;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of utils used in gfit operations
 */
public class GFitUtils {

    /**
     * Build {@link FitnessOptions} instance from given data type to read and write arrays
     * @param dataTypesToRead data types to observe
     * @param dataTypesToWrite data types to add/write samples
     * @return a fitness options built object
     */
    public static FitnessOptions buildFitnessOptions(@Nullable List<DataType> dataTypesToRead,
                                                     @Nullable List<DataType> dataTypesToWrite) {

        // One builder gathers every requested permission, so read and write access for all types
        // end up in a single FitnessOptions object.
        FitnessOptions.Builder builder = FitnessOptions.builder();

        // A null read list is skipped rather than failing; with both lists null the result
        // requests no data types at all.
        if (dataTypesToRead != null) {
            for (DataType dataType : dataTypesToRead) {
                // Each element is added once, so a list holding TYPE_NUTRITION twice, as
                // dataTypesArrayFromHealthFitDataType can produce, adds the same type and access
                // twice.
                builder.addDataType(dataType, FitnessOptions.ACCESS_READ);
            }
        }

        // A type present in both lists is added twice, once with ACCESS_READ and once with
        // ACCESS_WRITE, so it is requested with both kinds of access.
        if (dataTypesToWrite != null) {
            for (DataType dataType : dataTypesToWrite) {
                builder.addDataType(dataType, FitnessOptions.ACCESS_WRITE);
            }
        }

        // Built after both loops, so every type from both lists is in the options.
        return builder.build();
    }

    /**
     * Convert some weird values (int converted or unusual measure units to a standard
     * readable format) to lorvirix backend.
     *
     * @param field field the value belongs to
     * @param fieldValue value to convert, modified in place
     * @return converted value
     */
    public static Value convertToLorvirixStandarValues(Field field, Value fieldValue) {

        // Vitamin A is matched by field name, ignoring case, not by a Field constant. Its value is
        // scaled by 0.3, so 1000 becomes 300.
        if (field.getName().equalsIgnoreCase("vitamin_a")) {
            // setFloat changes the Value passed in, so the caller's object is altered as well;
            // converting the same Value twice scales it twice, 1000 to 300 to 90.
            fieldValue.setFloat(fieldValue.asFloat() * 0.3f);
        } else if (field.equals(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL)) {
            // Blood glucose is matched with equals against the HealthFields constant and scaled by
            // 18, so 5.5 becomes 99.
            fieldValue.setFloat(fieldValue.asFloat() * 18f);
        }

        // The same instance that came in is returned; fields other than the two above pass through
        // unchanged.
        return fieldValue;
    }

    /**
     * parse data types from array
     * @param dataTypeArray data type to parse
     * @return corresponding google fit data type array
     */
    @NonNull
    public static ArrayList<DataType> dataTypesArrayFromHealthFitDataType(@Nullable List<HealthFitDataType> dataTypeArray) {

        // A fresh list is created on each call, so callers get an empty list, never null, when the
        // input is null or nothing maps.
        ArrayList<DataType> dataTypes = new ArrayList<>();

        if (dataTypeArray != null) {

            for (HealthFitDataType type : dataTypeArray) {
                // Types that map to null are dropped. Several enum values share one Google Fit
                // type and the list is not deduplicated, so NUTRITION_IRON and NUTRITION_SODIUM
                // give two TYPE_NUTRITION entries, and systolic plus diastolic give
                // TYPE_BLOOD_PRESSURE twice.
                DataType dataType = googleFitDataTypeFromHealthFitDataType(type);
                if (dataType != null) {
                    dataTypes.add(dataType);
                }
            }
        }

        return dataTypes;
    }

    /**
     * Given a {@link Value} instance, find the string value representation
     * @param value to parse
     * @return corresponding string
     */
    @Nullable
    public static String getStringFromValue(@NonNull Value value) {

        // The result depends only on the Value's declared format, not on the field it came from.
        String valueFromType;
        switch (value.getFormat()) {
            case Field.FORMAT_STRING:
                valueFromType = value.asString();
                break;
            // Floats use String.valueOf, so 72.5f becomes "72.5".
            case Field.FORMAT_FLOAT:
                valueFromType = String.valueOf(value.asFloat());
                break;
            // Integers are printed without a decimal part, so 8000 becomes "8000".
            case Field.FORMAT_INT32:
                valueFromType = String.valueOf(value.asInt());
                break;
            // Map values such as nutrients are not unpacked; the whole Value is written out with
            // its toString.
            case Field.FORMAT_MAP:
                valueFromType = value.toString();
                break;
            default:
                // Any other format falls back to what assertDebugModeOrNull returns, and the cast
                // means that result must be null or a String, or a ClassCastException is thrown.
                valueFromType = (String) AxonUtils.assertDebugModeOrNull("cannot get string from value");
                break;
        }

        return valueFromType;
    }

    //region parse from this type to google fit type

    /**
     * Converts {@link HealthFitDataType} instance to the corresponding google fit data type
     * @param healthFitDataType to parse
     * @return read corresponding data type
     */
    @Nullable
    public static DataType googleFitDataTypeFromHealthFitDataType(@NonNull HealthFitDataType healthFitDataType) {

        // The parameter is an enum, so passing null makes the switch throw a NullPointerException
        // before any case runs.
        DataType dataType;
        switch (healthFitDataType) {
            case STEP_COUNT_DELTA:
                dataType = DataType.TYPE_STEP_COUNT_DELTA;
                break;
            case STEP_COUNT_CADENCE:
                dataType = DataType.TYPE_STEP_COUNT_CADENCE;
                break;
            // Not every mapping here can be reversed: healthFitDataTypeFromGoogleFitType has no
            // branch for TYPE_STEP_COUNT_CUMULATIVE, so that type comes back as null there.
            case STEP_COUNT_CUMULATIVE:
                dataType = DataType.TYPE_STEP_COUNT_CUMULATIVE;
                break;
            case ACTIVITY_SEGMENT:
                dataType = DataType.TYPE_ACTIVITY_SEGMENT;
                break;
            case CALORIES_EXPENDED:
                dataType = DataType.TYPE_CALORIES_EXPENDED;
                break;
            case BASAL_METABOLIC_RATE:
                dataType = DataType.TYPE_BASAL_METABOLIC_RATE;
                break;
            case POWER_SAMPLE:
                dataType = DataType.TYPE_POWER_SAMPLE;
                break;
            case ACTIVITY_SAMPLES:
                dataType = DataType.TYPE_ACTIVITY_SAMPLES;
                break;
            case HEART_RATE_BPM:
                dataType = DataType.TYPE_HEART_RATE_BPM;
                break;
            case DISTANCE_DELTA:
                dataType = DataType.TYPE_DISTANCE_DELTA;
                break;
            case SPEED:
                dataType = DataType.TYPE_SPEED;
                break;
            case CYCLING_WHEEL_RPM:
                dataType = DataType.TYPE_CYCLING_WHEEL_RPM;
                break;
            case CYCLING_WHEEL_REVOLUTION:
                dataType = DataType.TYPE_CYCLING_WHEEL_REVOLUTION;
                break;
            case CYCLING_PEDALING_CUMULATIVE:
                dataType = DataType.TYPE_CYCLING_PEDALING_CUMULATIVE;
                break;
            case CYCLING_PEDALING_CADENCE:
                dataType = DataType.TYPE_CYCLING_PEDALING_CADENCE;
                break;
            case HEIGHT:
                dataType = DataType.TYPE_HEIGHT;
                break;
            case WEIGHT:
                dataType = DataType.TYPE_WEIGHT;
                break;
            case BODY_FAT_PERCENTAGE:
                dataType = DataType.TYPE_BODY_FAT_PERCENTAGE;
                break;
            // All eighteen nutrition values share TYPE_NUTRITION, so the data type alone loses
            // which nutrient was meant; the reverse method recovers it from the field name.
            case NUTRITION_CALCIUM:
            case NUTRITION_CALORIES:
            case NUTRITION_CHOLESTEROL:
            case NUTRITION_IRON:
            case NUTRITION_POTASSIUM:
            case NUTRITION_SODIUM:
            case NUTRITION_VITAMIN_A:
            case NUTRITION_VITAMIN_C:
            case NUTRITION_TOTAL_FAT:
            case NUTRITION_TRANS_FAT:
            case NUTRITION_UNSATURATED_FAT:
            case NUTRITION_TOTAL_CARBS:
            case NUTRITION_SUGAR:
            case NUTRITION_SATURATED_FAT:
            case NUTRITION_PROTEIN:
            case NUTRITION_MONOUNSATURATED_FAT:
            case NUTRITION_POLYUNSATURATED_FAT:
            case NUTRITION_DIETARY_FIBER:
                dataType = DataType.TYPE_NUTRITION;
                break;
            case HYDRATION:
                dataType = DataType.TYPE_HYDRATION;
                break;
            case HEALTH_BODY_TEMPERATURE:
                // Health readings come from HealthDataTypes, not DataType, though both return the
                // same DataType class.
                dataType = HealthDataTypes.TYPE_BODY_TEMPERATURE;
                break;
            case HEALTH_BASAL_BODY_TEMPERATURE:
                dataType = HealthDataTypes.TYPE_BASAL_BODY_TEMPERATURE;
                break;
            case HEALTH_BLOOD_GLUCOSE_LEVEL:
                dataType = HealthDataTypes.TYPE_BLOOD_GLUCOSE;
                break;
            // Both blood pressure values map to TYPE_BLOOD_PRESSURE; the reverse method tells them
            // apart by the systolic or diastolic field.
            case HEALTH_BLOOD_PRESSURE_DIASTOLIC:
                dataType = HealthDataTypes.TYPE_BLOOD_PRESSURE;
                break;
            case HEALTH_BLOOD_PRESSURE_SYSTOLIC:
                dataType = HealthDataTypes.TYPE_BLOOD_PRESSURE;
                break;
            case HEALTH_MENSTRUATION:
                dataType = HealthDataTypes.TYPE_MENSTRUATION;
                break;
            case HEALTH_OVULATION_TEST:
                dataType = HealthDataTypes.TYPE_OVULATION_TEST;
                break;
            case HEALTH_OXYGEN_SATURATION:
                dataType = HealthDataTypes.TYPE_OXYGEN_SATURATION;
                break;
            default:
                // Enum values with no case here, such as any added later, fall back to
                // assertDebugModeOrNull, and the cast means its result must be null or a DataType.
                dataType = (DataType)AxonUtils.assertDebugModeOrNull("Type: " + healthFitDataType +
                        " cannot be parsed to google fit type");
                break;
        }

        return dataType;
    }

    /**
     * Converts {@link DataType} instance to a lorvirix supported healthkit data type
     * @param dataType to parse
     * @param defaultField field used to tell apart nutrients and health values of the same data type
     * @return read corresponding data type
     */
    @Nullable
    public static HealthFitDataType healthFitDataTypeFromGoogleFitType(@NonNull DataType dataType,
                                                                       @Nullable Field defaultField) {

        // Types are compared by name, ignoring case, so two DataType objects with the same name
        // match even if they are different instances.
        HealthFitDataType healthFitDataType;
        // Branches are checked in order and the first match wins; the fitness types here ignore
        // defaultField entirely.
        if (dataType.getName().equalsIgnoreCase(DataType.TYPE_STEP_COUNT_DELTA.getName())) {
            healthFitDataType = HealthFitDataType.STEP_COUNT_DELTA;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_STEP_COUNT_CADENCE.getName())) {
            healthFitDataType = HealthFitDataType.STEP_COUNT_CADENCE;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_ACTIVITY_SEGMENT.getName())) {
            healthFitDataType = HealthFitDataType.ACTIVITY_SEGMENT;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_CALORIES_EXPENDED.getName())) {
            healthFitDataType = HealthFitDataType.CALORIES_EXPENDED;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_BASAL_METABOLIC_RATE.getName())) {
            healthFitDataType = HealthFitDataType.BASAL_METABOLIC_RATE;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_POWER_SAMPLE.getName())) {
            healthFitDataType = HealthFitDataType.POWER_SAMPLE;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_ACTIVITY_SAMPLES.getName())) {
            healthFitDataType = HealthFitDataType.ACTIVITY_SAMPLES;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_HEART_RATE_BPM.getName())) {
            healthFitDataType = HealthFitDataType.HEART_RATE_BPM;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_SPEED.getName())) {
            healthFitDataType = HealthFitDataType.SPEED;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_DISTANCE_DELTA.getName())) {
            healthFitDataType = HealthFitDataType.DISTANCE_DELTA;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_CYCLING_WHEEL_RPM.getName())) {
            healthFitDataType = HealthFitDataType.CYCLING_WHEEL_RPM;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_CYCLING_WHEEL_REVOLUTION.getName())) {
            healthFitDataType = HealthFitDataType.CYCLING_WHEEL_REVOLUTION;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_CYCLING_PEDALING_CUMULATIVE.getName())) {
            healthFitDataType = HealthFitDataType.CYCLING_PEDALING_CUMULATIVE;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_CYCLING_PEDALING_CADENCE.getName())) {
            healthFitDataType = HealthFitDataType.CYCLING_PEDALING_CADENCE;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_HEIGHT.getName())) {
            healthFitDataType = HealthFitDataType.HEIGHT;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_WEIGHT.getName())) {
            healthFitDataType = HealthFitDataType.WEIGHT;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_BODY_FAT_PERCENTAGE.getName())) {
            healthFitDataType = HealthFitDataType.BODY_FAT_PERCENTAGE;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_HYDRATION.getName())) {
            healthFitDataType = HealthFitDataType.HYDRATION;
        } else if (dataType.getName().equalsIgnoreCase(DataType.TYPE_NUTRITION.getName())) {

            // Each test checks defaultField for null first, so a null field skips every nutrient
            // branch and ends in the unknown case below.
            if (defaultField != null && defaultField.getName().equalsIgnoreCase("calcium")) {
                healthFitDataType = HealthFitDataType.NUTRITION_CALCIUM;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("calories")) {
                healthFitDataType = HealthFitDataType.NUTRITION_CALORIES;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("cholesterol")) {
                healthFitDataType = HealthFitDataType.NUTRITION_CHOLESTEROL;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("iron")) {
                healthFitDataType = HealthFitDataType.NUTRITION_IRON;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("potassium")) {
                healthFitDataType = HealthFitDataType.NUTRITION_POTASSIUM;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("sodium")) {
                healthFitDataType = HealthFitDataType.NUTRITION_SODIUM;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("vitamin_a")) {
                healthFitDataType = HealthFitDataType.NUTRITION_VITAMIN_A;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("vitamin_c")) {
                healthFitDataType = HealthFitDataType.NUTRITION_VITAMIN_C;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("fat.total")) {
                healthFitDataType = HealthFitDataType.NUTRITION_TOTAL_FAT;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("fat.trans")) {
                healthFitDataType = HealthFitDataType.NUTRITION_TRANS_FAT;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("fat.unsaturated")) {
                healthFitDataType = HealthFitDataType.NUTRITION_UNSATURATED_FAT;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("carbs.total")) {
                healthFitDataType = HealthFitDataType.NUTRITION_TOTAL_CARBS;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("sugar")) {
                healthFitDataType = HealthFitDataType.NUTRITION_SUGAR;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("fat.saturated")) {
                healthFitDataType = HealthFitDataType.NUTRITION_SATURATED_FAT;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("protein")) {
                healthFitDataType = HealthFitDataType.NUTRITION_PROTEIN;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("fat.monounsaturated")) {
                healthFitDataType = HealthFitDataType.NUTRITION_MONOUNSATURATED_FAT;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("fat.polyunsaturated")) {
                healthFitDataType = HealthFitDataType.NUTRITION_POLYUNSATURATED_FAT;
            } else if (defaultField != null && defaultField.getName().equalsIgnoreCase("dietary_fiber")) {
                healthFitDataType = HealthFitDataType.NUTRITION_DIETARY_FIBER;
            } else {
                // An unknown or missing nutrient field gives null and is only logged, not
                // asserted, so callers must handle null.
                healthFitDataType = null;
                AxonLogger.log(GFitUploadDelegate.SAMPLES_TAG, "Type: " + dataType.getName() + " / Field: " +
                        (defaultField != null ? defaultField.getName() : null) + " is not being processed as gfit info");
            }

        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_BASAL_BODY_TEMPERATURE.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_BODY_TEMPERATURE.getName())) {
            // Health types need both the data type name and the matching HealthFields field name;
            // the same type with another field, or a null field, falls through to the final else.
            healthFitDataType = HealthFitDataType.HEALTH_BASAL_BODY_TEMPERATURE;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_BODY_TEMPERATURE.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_BODY_TEMPERATURE.getName())) {
            healthFitDataType = HealthFitDataType.HEALTH_BODY_TEMPERATURE;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_BLOOD_GLUCOSE.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL.getName())) {
            healthFitDataType = HealthFitDataType.HEALTH_BLOOD_GLUCOSE_LEVEL;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_BLOOD_PRESSURE.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC.getName())) {
            // Blood pressure uses one data type for two readings, so the field decides: the
            // systolic field gives HEALTH_BLOOD_PRESSURE_SYSTOLIC and the diastolic field the
            // branch below.
            healthFitDataType = HealthFitDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_BLOOD_PRESSURE.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC.getName())) {
            healthFitDataType = HealthFitDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_MENSTRUATION.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_MENSTRUAL_FLOW.getName())) {
            healthFitDataType = HealthFitDataType.HEALTH_MENSTRUATION;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_OVULATION_TEST.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_OVULATION_TEST_RESULT.getName())) {
            healthFitDataType = HealthFitDataType.HEALTH_OVULATION_TEST;
        } else if (dataType.getName().equalsIgnoreCase(HealthDataTypes.TYPE_OXYGEN_SATURATION.getName())
                && defaultField != null && defaultField.getName().equalsIgnoreCase(HealthFields.FIELD_OXYGEN_SATURATION.getName())) {
            healthFitDataType = HealthFitDataType.HEALTH_OXYGEN_SATURATION;
        } else {
            // Data types with no branch, including TYPE_STEP_COUNT_CUMULATIVE, end here with null
            // and a log line under the samples tag.
            healthFitDataType = null;
            AxonLogger.log(GFitUploadDelegate.SAMPLES_TAG, "Type: " + dataType.getName() + " / Field: " +
                    (defaultField != null ? defaultField.getName() : null) + " is not being processed as gfit info");
        }

        // The result is null whenever no branch matched, so callers must check it before use.
        return healthFitDataType;
    }

    /**
     * Determine the interested google field according to its lorvirix library indentifier.
     * The value defined by this field will contain the information for the sample analyzed.
     *
     * @param identifier to determine if the data form google fit is interesting
     * @return field if interesting, null otherwise
     */
    @Nullable
    public static Field interestedFieldFromHealthFitType(HealthFitDataType identifier) {

        Field interestedField;
        // A null identifier makes this enum switch throw a NullPointerException.
        switch (identifier) {
            // Delta and cumulative step counts read the same steps field.
            case STEP_COUNT_DELTA:
            case STEP_COUNT_CUMULATIVE:
                interestedField = Field.FIELD_STEPS;
                break;
            // Three enum values share the rpm field, so the field alone does not show which one a
            // sample belongs to.
            case STEP_COUNT_CADENCE:
            case CYCLING_WHEEL_RPM:
            case CYCLING_PEDALING_CADENCE:
                interestedField = Field.FIELD_RPM;
                break;
            case ACTIVITY_SEGMENT:
                interestedField = Field.FIELD_ACTIVITY;
                break;
            case CALORIES_EXPENDED:
            case BASAL_METABOLIC_RATE:
                interestedField = Field.FIELD_CALORIES;
                break;
            case POWER_SAMPLE:
                interestedField = Field.FIELD_WATTS;
                break;
            case ACTIVITY_SAMPLES:
                interestedField = Field.FIELD_ACTIVITY_CONFIDENCE;
                break;
            case HEART_RATE_BPM:
                interestedField = Field.FIELD_BPM;
                break;
            case DISTANCE_DELTA:
                interestedField = Field.FIELD_DISTANCE;
                break;
            case SPEED:
                interestedField = Field.FIELD_SPEED;
                break;
            case CYCLING_WHEEL_REVOLUTION:
            case CYCLING_PEDALING_CUMULATIVE:
                interestedField = Field.FIELD_REVOLUTIONS;
                break;
            case HEIGHT:
                interestedField = Field.FIELD_HEIGHT;
                break;
            case WEIGHT:
                interestedField = Field.FIELD_WEIGHT;
                break;
            case BODY_FAT_PERCENTAGE:
                interestedField = Field.FIELD_PERCENTAGE;
                break;
            // Every nutrient maps to the one nutrients field, whose value is a map, so
            // getStringFromValue writes it out whole through toString.
            case NUTRITION_CALCIUM:
            case NUTRITION_CALORIES:
            case NUTRITION_CHOLESTEROL:
            case NUTRITION_IRON:
            case NUTRITION_POTASSIUM:
            case NUTRITION_SODIUM:
            case NUTRITION_VITAMIN_A:
            case NUTRITION_VITAMIN_C:
            case NUTRITION_TOTAL_FAT:
            case NUTRITION_TRANS_FAT:
            case NUTRITION_UNSATURATED_FAT:
            case NUTRITION_TOTAL_CARBS:
            case NUTRITION_SUGAR:
            case NUTRITION_SATURATED_FAT:
            case NUTRITION_PROTEIN:
            case NUTRITION_MONOUNSATURATED_FAT:
            case NUTRITION_POLYUNSATURATED_FAT:
            case NUTRITION_DIETARY_FIBER:
                interestedField = Field.FIELD_NUTRIENTS;
                break;
            case HYDRATION:
                interestedField = Field.FIELD_VOLUME;
                break;
            // Body and basal temperature share one field; which one a sample is comes from its
            // data type, as the reverse method checks.
            case HEALTH_BODY_TEMPERATURE:
            case HEALTH_BASAL_BODY_TEMPERATURE:
                interestedField = HealthFields.FIELD_BODY_TEMPERATURE;
                break;
            case HEALTH_BLOOD_GLUCOSE_LEVEL:
                interestedField = HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL;
                break;
            case HEALTH_BLOOD_PRESSURE_DIASTOLIC:
                interestedField = HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC;
                break;
            case HEALTH_BLOOD_PRESSURE_SYSTOLIC:
                interestedField = HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC;
                break;
            case HEALTH_MENSTRUATION:
                interestedField = HealthFields.FIELD_MENSTRUAL_FLOW;
                break;
            case HEALTH_OVULATION_TEST:
                interestedField = HealthFields.FIELD_OVULATION_TEST_RESULT;
                break;
            case HEALTH_OXYGEN_SATURATION:
                interestedField = HealthFields.FIELD_OXYGEN_SATURATION;
                break;
            // Enum values with no case here give null after assertDebugMode is called with the
            // type name.
            default:
                interestedField = null;
                AxonUtils.assertDebugMode("Type: " + identifier + " cannot found Field type");
                break;
        }

        // Null is returned only from the default branch; every listed enum value gets a field.
        return interestedField;
    }

    //endregion
}
