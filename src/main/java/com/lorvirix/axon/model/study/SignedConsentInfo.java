/*
 * Holds where a signed consent document is saved as an immutable value, with a mutable Builder
 * that gathers the parts before build copies them into a new instance.
 */
package com.lorvirix.axon.model.study;

import android.net.Uri;

import java.util.Date;

/**
 * A signed consent document saved on the device: its file name, where it is, and when it was signed.
 */
public class SignedConsentInfo {

    public final String filename;
    public final Uri uri;
    public final Date date;

    public SignedConsentInfo(String filename, Uri uri, Date date) {
        this.filename = filename;
        this.uri = uri;
        this.date = date;
    }

    public String getFilename() {
        return filename;
    }

    public Uri getUri() {
        return uri;
    }

    public Date getDate() {
        return date;
    }

    public static class Builder {
        private String filename;
        private String url;
        private Date date;
        private Uri uri;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        /**
         * Fields never set are passed as null, and build can be called more than once, each call
         * giving a new object from the builder's current values.
         */
        public SignedConsentInfo build() {
            return new SignedConsentInfo(filename, uri, date);
        }
    }
}
