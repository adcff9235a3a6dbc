/*
 * Exposes the properties of a consent document section. Its section type is parsed once from
 * "c_document_section" when the step is built. Its text content is read under consent names:
 * content is the description, summary is the text and title is the name. It also has an optional
 * content URL and an optional image, which is the "content" facet of the "c_image" file property,
 * located by file name in the shared Axon instance's general output directory.
 */
package com.lorvirix.axon.model.step;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

public class ConsentSectionStep extends Step {

    public ConsentSectionType sectionType;

    public ConsentSectionStep(@NonNull ObjectInstance instance) {
        super(instance);

        sectionType = ConsentSectionType.getSectionTypeFromString(instance.stringValueWithPropertyName("c_document_section"));
    }

    public String getContent() {
        return getDescription();
    }

    public URL getContentURL() {
        String urlString = instance.stringValueWithPropertyName("c_content_url");

        // Returns null both when the property is absent and when it does not parse as a URL, the
        // latter after printing the stack trace.
        if (urlString != null)
            try {
                return new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        return null;
    }

    @Nullable
    public Bitmap getCustomImage() {
        if (this.getFile() != null) {
            try {
                // Null is returned when the file is not found in the output directory, so a caller
                // that checked hasCustomImage can still get null here.
                return AxonUtils.getBitmapFromFile(((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory(),
                        this.getFile().getFilename());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable
    public String getCustomImagePath() {
        if (this.getFile() != null) {

            // Built from the file name alone, so a file named img.png gives <output
            // directory>/img.png; the file's existence is not checked.
            return ((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory() + "/" + this.getFile().getFilename();
        }

        return null;
    }

    public String getCustomLearnMoreButtonText() {
        return instance.stringValueWithPropertyName("c_learn_more_button");
    }

    @Nullable
    public Facet getFile() {
        FilePropertyValue value = instance.fileValueWithPropertyName("c_image");
        if (value != null)
            return value.getFacet("content");
        else
            return null;
    }

    @Nullable
    public String getFormalTitle () {
        return instance.stringValueWithPropertyName("c_formal_title");
    }

    @Nullable
    public String getHtmlContent () {
        return instance.stringValueWithPropertyName("c_html_content");
    }

    public ConsentSectionType getSectionType() {
        return sectionType;
    }

    public String getSummary() {
        return getText();
    }

    public String getTitle() {
        return getName();
    }

    public boolean hasCustomImage() {
        return this.getFile() != null;
    }

    public boolean shouldOmitFromDocument() {
        return instance.booleanValueWithPropertyName("c_omit_from_doc");
    }

    @Override
    public String getResponseType() {
        return "";
    }
}
