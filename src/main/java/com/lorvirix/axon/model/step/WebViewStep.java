/*
 * Exposes a web view step's HTML content and the files its page uses, and reads its response type
 * from the instance's c_response_type instead of returning a constant.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.util.ArrayList;
import java.util.List;

public class WebViewStep extends Step {

    public WebViewStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getHtmlContent() {
        return instance.stringValueWithPropertyName("c_html_content");
    }

    /**
     * The files the page loads (c_files), saved beside the other step assets.
     */
    public List<Facet> getFiles() {
        // Each c_files entry is read as a FilePropertyValue and only its content facet is kept;
        // entries without one are skipped, and a missing c_files gives an empty list.
        List<Facet> files = new ArrayList<>();
        List<PropertyInstance> values = (List<PropertyInstance>) instance.valueForPropertyWithName("c_files");
        if (values != null) {
            for (PropertyInstance value : values) {
                Facet facet = ((FilePropertyValue) value.getValue()).getFacet("content");
                if (facet != null) {
                    files.add(facet);
                }
            }
        }
        return files;
    }

    /**
     * The kind of answer the page gives: c_text, c_boolean, c_numeric or c_instruction.
     */
    @Override
    public String getResponseType() {
        return instance.stringValueWithPropertyName("c_response_type");
    }
}
