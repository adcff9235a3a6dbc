/*
 * Exposes a value picker step whose choices are parsed by hand from the raw c_text_choices list
 * into the nested MDChoice type, which also carries an optional description, and tags answers with
 * the c_value_picker response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ValuePickerStep extends Step {

    /**
     * One entry of c_text_choices: the text shown, the value recorded and an optional detail.
     */
    public static class MDChoice implements Serializable {
        public final String text;
        public final String value;
        public final String detailText;

        public MDChoice(String text, String value, String detailText) {
            this.text = text;
            this.value = value;
            this.detailText = detailText;
        }

        public String getText() {
            return text;
        }

        public String getValue() {
            return value;
        }

        public String getDetailText() {
            return detailText;
        }
    }

    public ValuePickerStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public List<MDChoice> getTextChoices() {
        // A fresh list is built on each call, so it is empty, not null, when c_text_choices is
        // missing.
        List<MDChoice> choices = new ArrayList<>();
        List<PropertyInstance> values = (List<PropertyInstance>) instance.valueForPropertyWithName("c_text_choices");
        if (values != null) {
            for (PropertyInstance value : values) {
                // Each entry is read as a map from property name to PropertyInstance; c_text and
                // c_value are read without a null check, while a missing c_description gives a
                // null detail text, e.g. an entry with only c_text "Yes" and c_value "1" gives
                // MDChoice("Yes", "1", null).
                Map<String, PropertyInstance> choice = (Map<String, PropertyInstance>) value.getValue();
                PropertyInstance detail = choice.get("c_description");
                choices.add(new MDChoice((String) choice.get("c_text").getValue(), (String) choice.get("c_value").getValue(),
                        detail == null ? null : (String) detail.getValue()));
            }
        }
        return choices;
    }

    @Override
    public String getResponseType() {
        return "c_value_picker";
    }
}
