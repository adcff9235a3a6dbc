package com.lorvirix.axon.model.researchstack;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.axon.model.step.StepType;

import java.math.BigDecimal;

import org.researchstack.backbone.result.StepResult;

/**
 * Turns a step's result into the properties of its step response: {"c_value": value}, or no
 * property when the step has no answer. Answers of yes/no steps become booleans, those of
 * number steps numbers (a decimal comma read as a point), text choices an array of the chosen
 * values, and the rest the stored text.
 */
public class RSResponseConverter {

    public JsonObject getValueFromRSResultStep(@NonNull StepType type, @NonNull StepResult stepResult) {
        JsonObject properties = new JsonObject();
        Object value = stepResult.getResult();
        if (value == null || value.toString().isEmpty()) {
            return properties;
        }
        switch (type) {
            case Boolean:
            case Completion:
            case Instruction:
            case ConsentReview:
                properties.addProperty("c_value", Boolean.valueOf(value.toString()));
                break;
            case Numeric:
            case ContinuousScale:
            case IntegerScale:
            case TimeInterval:
                properties.addProperty("c_value", new BigDecimal(value.toString().replace(',', '.')));
                break;
            case TextChoice:
                JsonArray values = new JsonArray();
                for (Object choice : value instanceof Object[] ? (Object[]) value : new Object[]{value}) {
                    values.add(choice.toString());
                }
                properties.add("c_value", values);
                break;
            default:
                properties.addProperty("c_value", value.toString());
                break;
        }
        return properties;
    }
}
