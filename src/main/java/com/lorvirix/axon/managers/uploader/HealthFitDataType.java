/*
 * Lists health and fitness sample kinds, each paired with an identifier string. It maps each kind
 * to a category, to a unit symbol from the nested StandardUnits table, and to a maximum number of
 * days per sample request. fromString reverses the identifier lookup, ignoring case. toString,
 * getIdentifier and getSubType all return that same identifier, so text written by one of them can
 * be read back by fromString. Every constant currently has a case in both the category switch and
 * the unit switch, so their fallback branches are reached only when a constant is added without a
 * matching case.
 */
package com.lorvirix.axon.managers.uploader;

import androidx.annotation.Nullable;

import com.lorvirix.axon.utils.AxonUtils;

public enum HealthFitDataType {
    STEP_COUNT_DELTA("TYPE_STEP_COUNT_DELTA"),
    STEP_COUNT_CADENCE("TYPE_STEP_COUNT_CADENCE"),
    STEP_COUNT_CUMULATIVE("TYPE_STEP_COUNT_CUMULATIVE"),
    ACTIVITY_SEGMENT("TYPE_ACTIVITY_SEGMENT"),
    CYCLING_PEDALING_CUMULATIVE("TYPE_CYCLING_PEDALING_CUMULATIVE"),
    CYCLING_PEDALING_CADENCE("TYPE_CYCLING_PEDALING_CADENCE"),
    CALORIES_EXPENDED("TYPE_CALORIES_EXPENDED"),
    BASAL_METABOLIC_RATE("TYPE_BASAL_METABOLIC_RATE"),
    POWER_SAMPLE("TYPE_POWER_SAMPLE"),
    ACTIVITY_SAMPLES("TYPE_ACTIVITY_SAMPLES"),
    HEART_RATE_BPM("TYPE_HEART_RATE_BPM"),
    HEIGHT("TYPE_HEIGHT"),
    WEIGHT("TYPE_WEIGHT"),
    BODY_FAT_PERCENTAGE("TYPE_BODY_FAT_PERCENTAGE"),
    DISTANCE_DELTA("TYPE_DISTANCE_DELTA"),
    SPEED("TYPE_SPEED"),
    CYCLING_WHEEL_RPM("TYPE_CYCLING_WHEEL_RPM"),
    CYCLING_WHEEL_REVOLUTION("TYPE_CYCLING_WHEEL_REVOLUTION"),
    NUTRITION_CALCIUM("TYPE_NUTRIENT_CALCIUM"),
    NUTRITION_CALORIES("TYPE_NUTRIENT_CALORIES"),
    NUTRITION_CHOLESTEROL("TYPE_NUTRIENT_CHOLESTEROL"),
    NUTRITION_DIETARY_FIBER("TYPE_NUTRIENT_DIETARY_FIBER"),
    NUTRITION_IRON("TYPE_NUTRIENT_IRON"),
    NUTRITION_MONOUNSATURATED_FAT("TYPE_NUTRIENT_MONOUNSATURATED_FAT"),
    NUTRITION_POLYUNSATURATED_FAT("TYPE_NUTRIENT_POLYUNSATURATED_FAT"),
    NUTRITION_POTASSIUM("TYPE_NUTRIENT_POTASSIUM"),
    NUTRITION_PROTEIN("TYPE_NUTRIENT_PROTEIN"),
    NUTRITION_SATURATED_FAT("TYPE_NUTRIENT_SATURATED_FAT"),
    NUTRITION_SODIUM("TYPE_NUTRIENT_SODIUM"),
    NUTRITION_SUGAR("TYPE_NUTRIENT_SUGAR"),
    NUTRITION_TOTAL_CARBS("TYPE_NUTRIENT_TOTAL_CARBS"),
    NUTRITION_TOTAL_FAT("TYPE_NUTRIENT_TOTAL_FAT"),
    NUTRITION_TRANS_FAT("TYPE_NUTRIENT_TRANS_FAT"),
    NUTRITION_UNSATURATED_FAT("TYPE_NUTRIENT_UNSATURATED_FAT"),
    NUTRITION_VITAMIN_A("TYPE_NUTRIENT_VITAMIN_A"),
    NUTRITION_VITAMIN_C("TYPE_NUTRIENT_VITAMIN_C"),
    HYDRATION("TYPE_HYDRATION"),
    HEALTH_BASAL_BODY_TEMPERATURE("TYPE_BASAL_BODY_TEMPERATURE"),
    HEALTH_BLOOD_GLUCOSE_LEVEL("TYPE_BLOOD_GLUCOSE_LEVEL"),
    HEALTH_BLOOD_PRESSURE_DIASTOLIC("TYPE_BLOOD_PRESSURE_DIASTOLIC"),
    HEALTH_BLOOD_PRESSURE_SYSTOLIC("TYPE_BLOOD_PRESSURE_SYSTOLIC"),
    HEALTH_BODY_TEMPERATURE("TYPE_BODY_TEMPERATURE"),
    HEALTH_MENSTRUATION("TYPE_MENSTRUATION"),
    HEALTH_OVULATION_TEST("TYPE_OVULATION_TEST"),
    HEALTH_OXYGEN_SATURATION("TYPE_OXYGEN_SATURATION");

    /**
     * This is the identifier, such as "TYPE_STEP_COUNT_DELTA". It is separate from Enum.name(),
     * which returns the constant name "STEP_COUNT_DELTA", and Enum.valueOf accepts only the
     * constant name.
     */
    public final String name;

    HealthFitDataType(String s) {
        name = s;
    }

    /**
     * Unit symbols used by getUnit. Two entries share a symbol: cadence and revolutions are both
     * "rpm". The none entry is the placeholder returned by getUnit's fallback branch.
     */
    public enum StandardUnits {
        distance("m"),
        distanceKilometer("km"),
        count("count"),
        countOverMin("count/min"),
        rateVariabilitySDNN("ms"),
        temperature("degC"),
        mass("kg"),
        time("min"),
        energy("kcal"),
        bloodPressure("mmHg"),
        percent("%"),
        vO2Max("ml/(kg*min)"),
        bloodGlucose("mg/dL"),
        conductance("mcS"),            // micro siemens
        internationUnit("IU"),
        volume("L"),
        volumeMililiter("mL"),
        volumePerMin("L/min"),
        massDietaryMiligrams("mg"),
        massDietaryGrams("g"),
        massDietaryMicrograms("mcg"),
        cadence("rpm"),
        enumerator("enum"),
        watts("watts"),
        confidence("confidence"),
        speed("m/s"),
        revolutions("rpm"),
        none("");

        public String value;
        StandardUnits(String value) {
            this.value = value;
        }

        /**
         * This method is private, but it is still callable from the enclosing enum because Java
         * grants an outer type access to the private members of its nested types.
         */
        private String asString() {
            return value;
        }
    }

    /**
     * Scans values() in declaration order and compares against the identifier, not the constant
     * name. So "type_weight" returns WEIGHT, while "WEIGHT" returns null. A null argument also
     * returns null, because equalsIgnoreCase(null) is false.
     */
    @Nullable
    public static HealthFitDataType fromString(String value) {
        for (HealthFitDataType v : values()) {
            if (v.name.equalsIgnoreCase(value)) {
                return v;
            }
        }
        return null;
    }

    public String getIdentifier() {
        return name;
    }

    /**
     * The step, pedaling and wheel-RPM kinds allow up to 7 days per request. All other kinds fall
     * to the default of 30.
     */
    public int getMaxNumberOfDaysToRequestSamples() {

        switch (this) {
            case STEP_COUNT_DELTA:
            case STEP_COUNT_CADENCE:
            case CYCLING_PEDALING_CUMULATIVE:
            case CYCLING_PEDALING_CADENCE:
            case CYCLING_WHEEL_RPM:
                return 7;
            default:
                return 30;
        }
    }

    public String getSubType() {
        return this.name;
    }

    /**
     * Groups the kinds into five categories: 10 ACTIVITY, 4 BODY, 4 LOCATION, 19 NUTRITION
     * (hydration included) and 8 HEALTH.
     */
    @Nullable
    public String getType() {
        switch (this) {
            case STEP_COUNT_DELTA:
            case STEP_COUNT_CADENCE:
            case STEP_COUNT_CUMULATIVE:
            case ACTIVITY_SEGMENT:
            case CYCLING_PEDALING_CUMULATIVE:
            case CYCLING_PEDALING_CADENCE:
            case CALORIES_EXPENDED:
            case BASAL_METABOLIC_RATE:
            case POWER_SAMPLE:
            case ACTIVITY_SAMPLES:
                return "ACTIVITY";
            case HEART_RATE_BPM:
            case HEIGHT:
            case WEIGHT:
            case BODY_FAT_PERCENTAGE:
                return "BODY";

            case DISTANCE_DELTA:
            case SPEED:
            case CYCLING_WHEEL_RPM:
            case CYCLING_WHEEL_REVOLUTION:
                return "LOCATION";

            case NUTRITION_CALCIUM:
            case NUTRITION_CALORIES:
            case NUTRITION_CHOLESTEROL:
            case NUTRITION_DIETARY_FIBER:
            case NUTRITION_IRON:
            case NUTRITION_MONOUNSATURATED_FAT:
            case NUTRITION_POLYUNSATURATED_FAT:
            case NUTRITION_POTASSIUM:
            case NUTRITION_PROTEIN:
            case NUTRITION_SATURATED_FAT:
            case NUTRITION_SODIUM:
            case NUTRITION_SUGAR:
            case NUTRITION_TOTAL_CARBS:
            case NUTRITION_TOTAL_FAT:
            case NUTRITION_TRANS_FAT:
            case NUTRITION_UNSATURATED_FAT:
            case NUTRITION_VITAMIN_A:
            case NUTRITION_VITAMIN_C:
            case HYDRATION:
                return "NUTRITION";
            case HEALTH_BASAL_BODY_TEMPERATURE:
            case HEALTH_BLOOD_GLUCOSE_LEVEL:
            case HEALTH_BLOOD_PRESSURE_DIASTOLIC:
            case HEALTH_BLOOD_PRESSURE_SYSTOLIC:
            case HEALTH_BODY_TEMPERATURE:
            case HEALTH_MENSTRUATION:
            case HEALTH_OVULATION_TEST:
            case HEALTH_OXYGEN_SATURATION:
                return "HEALTH";
            default: {
                // This branch is reached only by a constant that has no case above. It reports
                // through the debug assertion and still returns "N/A", so callers always get a
                // string back.
                AxonUtils.assertDebugMode("Type: " + this + " cannot found Field type");
                return "N/A";
            }
        }
    }

    /**
     * Resolves each kind to its StandardUnits symbol. For example, HEART_RATE_BPM maps to
     * countOverMin, which gives "count/min". Nutrients are split by scale: minerals and
     * cholesterol use "mg", macronutrients use "g", vitamin A uses "mcg", and vitamin C uses "mg".
     */
    public String getUnit() {
        switch (this) {
            case STEP_COUNT_DELTA:
                return StandardUnits.count.asString();
            case STEP_COUNT_CADENCE:
                return StandardUnits.cadence.asString();
            case STEP_COUNT_CUMULATIVE:
                return StandardUnits.count.asString();
            case ACTIVITY_SEGMENT:
                return StandardUnits.enumerator.asString();
            case CYCLING_PEDALING_CUMULATIVE:
                return StandardUnits.count.asString();
            case CYCLING_PEDALING_CADENCE:
                // Pedaling cadence uses revolutions, while step cadence uses cadence; both produce
                // the text "rpm".
                return StandardUnits.revolutions.asString();
            case CALORIES_EXPENDED:
                return StandardUnits.energy.asString();
            case BASAL_METABOLIC_RATE:
                return StandardUnits.energy.asString();
            case POWER_SAMPLE:
                return StandardUnits.watts.asString();
            case ACTIVITY_SAMPLES:
                return StandardUnits.confidence.asString();
            case HEART_RATE_BPM:
                return StandardUnits.countOverMin.asString();
            case HEIGHT:
                return StandardUnits.distance.asString();
            case WEIGHT:
                return StandardUnits.mass.asString();
            case BODY_FAT_PERCENTAGE:
                return StandardUnits.percent.asString();
            case DISTANCE_DELTA:
                return StandardUnits.distance.asString();
            case SPEED:
                return StandardUnits.speed.asString();
            case CYCLING_WHEEL_RPM:
                return StandardUnits.revolutions.asString();
            case CYCLING_WHEEL_REVOLUTION:
                return StandardUnits.count.asString();

            case NUTRITION_CALCIUM:
            case NUTRITION_CHOLESTEROL:
            case NUTRITION_IRON:
            case NUTRITION_POTASSIUM:
            case NUTRITION_SODIUM:
                return StandardUnits.massDietaryMiligrams.asString();

            case NUTRITION_CALORIES:
                return StandardUnits.energy.asString();

            case NUTRITION_DIETARY_FIBER:
            case NUTRITION_MONOUNSATURATED_FAT:
            case NUTRITION_POLYUNSATURATED_FAT:
            case NUTRITION_PROTEIN:
            case NUTRITION_SATURATED_FAT:
            case NUTRITION_SUGAR:
            case NUTRITION_TOTAL_CARBS:
            case NUTRITION_TOTAL_FAT:
            case NUTRITION_TRANS_FAT:
            case NUTRITION_UNSATURATED_FAT:
                return StandardUnits.massDietaryGrams.asString();
            case NUTRITION_VITAMIN_A:
                return StandardUnits.massDietaryMicrograms.asString();
            case NUTRITION_VITAMIN_C:
                return StandardUnits.massDietaryMiligrams.asString();

            // Hydration is reported in litres ("L"), not the millilitre entry.
            case HYDRATION:
                return StandardUnits.volume.asString();
            case HEALTH_BASAL_BODY_TEMPERATURE:
            case HEALTH_BODY_TEMPERATURE:
                return StandardUnits.temperature.asString();
            case HEALTH_BLOOD_GLUCOSE_LEVEL:
                return StandardUnits.bloodGlucose.asString();
            case HEALTH_BLOOD_PRESSURE_DIASTOLIC:
            case HEALTH_BLOOD_PRESSURE_SYSTOLIC:
                return StandardUnits.bloodPressure.asString();
            case HEALTH_MENSTRUATION:
            case HEALTH_OVULATION_TEST:
                return StandardUnits.enumerator.asString();
            case HEALTH_OXYGEN_SATURATION:
                return StandardUnits.percent.asString();
            default: {
                AxonUtils.assertDebugMode("Type: " + this + " cannot found Field type");
                return StandardUnits.none.asString();
            }
        }
    }

    /**
     * Returning the identifier means string concatenation and logs show "TYPE_..." text, which is
     * the format fromString accepts.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
