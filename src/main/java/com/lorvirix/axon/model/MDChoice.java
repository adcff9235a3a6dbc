package com.lorvirix.axon.model;

import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One choice of a choice or scale step: the text shown, the value recorded and an optional image.
 */
public class MDChoice<T> implements Serializable {

    public final String text;
    public final T value;
    public final Facet facet;

    public MDChoice(String text, T value, @Nullable Facet facet) {
        this.text = text;
        this.value = value;
        this.facet = facet;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }

    @Nullable
    public Facet getFacet() {
        return facet;
    }

    /**
     * Reads a choices property (a document array of c_text, c_value and c_image); null gives an
     * empty list.
     */
    public static <T> List<MDChoice<T>> listFrom(@Nullable Object choicesValue) {
        List<MDChoice<T>> choices = new ArrayList<>();
        if (choicesValue != null) {
            for (PropertyInstance value : (List<PropertyInstance>) choicesValue) {
                Map<String, PropertyInstance> choice = (Map<String, PropertyInstance>) value.getValue();
                PropertyInstance image = choice.get("c_image");
                choices.add(new MDChoice<>((String) choice.get("c_text").getValue(), (T) choice.get("c_value").getValue(),
                        image == null ? null : ((FilePropertyValue) image.getValue()).getFacet("content")));
            }
        }
        return choices;
    }
}
