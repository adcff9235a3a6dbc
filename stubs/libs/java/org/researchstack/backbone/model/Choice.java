// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.model;

import java.io.Serializable;

public class Choice<T> implements Serializable {
    private final String text;
    private final T value;
    private final String detailText;

    public Choice(String text, T value) {
        this(text, value, null);
    }

    public Choice(String text, T value, String detailText) {
        this.text = text;
        this.value = value;
        this.detailText = detailText;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }
}
