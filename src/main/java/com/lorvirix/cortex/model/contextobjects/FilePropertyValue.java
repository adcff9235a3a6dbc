package com.lorvirix.cortex.model.contextobjects;

import java.util.List;

/**
 * The value of a File property, decoded by the "gson" Gson from {"path","filename","facets":[..],
 * "uploads":[..]}. Facets are the stored variants of the file (e.g. "content"); uploads are the
 * slots the server opened for content still to be sent.
 */
public class FilePropertyValue {

    public String path;
    public String filename;
    public List<Facet> facets;
    public List<FileUpload> uploads;

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    public Facet getFacet(String name) {
        if (facets != null) {
            for (Facet facet : facets) {
                if (name.equals(facet.getName())) {
                    return facet;
                }
            }
        }
        return null;
    }

    public FileUpload getUploadForFacet(String facetName) {
        if (uploads != null) {
            for (FileUpload upload : uploads) {
                if (facetName.equals(upload.getName())) {
                    return upload;
                }
            }
        }
        return null;
    }

    public FileUpload getUploadForFile(String filename) {
        if (uploads != null) {
            for (FileUpload upload : uploads) {
                if (filename.equals(upload.getFileName())) {
                    return upload;
                }
            }
        }
        return null;
    }
}
