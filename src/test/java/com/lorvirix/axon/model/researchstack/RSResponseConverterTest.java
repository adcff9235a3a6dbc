/*
 * Checks what RSResponseConverter.getValueFromRSResultStep makes of each step type's answer. Every
 * case wraps the answer in a StepResult for a placeholder step, converts it and reads back c_value
 * as text. For example, a decimal comma becomes a dot, a lone text choice becomes a one-element
 * array, and dates and times stay quoted strings. A null or empty answer leaves c_value out.
 */
package com.lorvirix.axon.model.researchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvirix.axon.model.step.StepType;

import org.junit.Test;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/** The c_value each step type's stored answer becomes in its step response. */
public class RSResponseConverterTest {

    private final RSResponseConverter converter = new RSResponseConverter();

    private String value(StepType type, Object answer) {
        StepResult<Object> result = new StepResult<>(new Step("s"));
        result.setResult(answer);
        // String.valueOf shows the value as JSON text, which is why string values keep their
        // quotes in the expected values and numbers and booleans do not.
        return String.valueOf(converter.getValueFromRSResultStep(type, result).get("c_value"));
    }

    @Test
    public void answersBecomeTypedValues() {
        assertEquals("true", value(StepType.Boolean, "true"));
        assertEquals("true", value(StepType.Instruction, true));
        assertEquals("false", value(StepType.ConsentReview, false));
        assertEquals("12.5", value(StepType.Numeric, "12.5"));
        // The comma is read as a decimal separator: "3,7" gives 3.7.
        assertEquals("3.7", value(StepType.ContinuousScale, "3,7"));
        assertEquals("5", value(StepType.IntegerScale, "5"));
        assertEquals("28800", value(StepType.TimeInterval, "28800"));
        // A single choice is still sent as an array, like the two-choice case below.
        assertEquals("[\"medium\"]", value(StepType.TextChoice, "medium"));
        assertEquals("[\"headache\",\"none\"]", value(StepType.TextChoice, new String[]{"headache", "none"}));
        assertEquals("\"52.3:4.9\"", value(StepType.Location, "52.3:4.9"));
        assertEquals("\"2024-01-02 08:30:00 +0000\"", value(StepType.Date, "2024-01-02 08:30:00 +0000"));
        assertEquals("\"22:30\"", value(StepType.TimeOfDay, "22:30"));
    }

    @Test
    public void noAnswerGivesNoValue() {
        StepResult<String> result = new StepResult<>(new Step("s"));
        assertFalse(converter.getValueFromRSResultStep(StepType.Numeric, result).has("c_value"));
        // An empty string counts as no answer, just like an unset result.
        result.setResult("");
        assertFalse(converter.getValueFromRSResultStep(StepType.Numeric, result).has("c_value"));
    }
}
