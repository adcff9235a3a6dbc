/*
 * Holds the study id and the Cortex client settings; the builder keeps the study id itself and
 * hands the backend settings straight to a Cortex builder.
 */
package com.lorvirix.axon.model;

import com.lorvirix.cortex.model.CortexConfig;

/**
 * The SDK's settings: the study, and the Cortex settings of the backend it lives on.
 */
public class AxonConfig {

    private String studyId;
    private final CortexConfig cortexConfig;

    public AxonConfig(String studyId, CortexConfig cortexConfig) {
        this.studyId = studyId;
        this.cortexConfig = cortexConfig;
    }

    public String getStudyId() {
        return studyId;
    }

    /**
     * The study id can change after construction, while the Cortex settings object stays the same
     * one.
     */
    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    /**
     * The locale is kept only in the Cortex settings, not in this object.
     */
    public void setPreferredLocale(String locale) {
        cortexConfig.setPreferredLocale(locale);
    }

    public CortexConfig getCortexConfig() {
        return cortexConfig;
    }

    public static class Builder {
        private String studyId;
        private final CortexConfig.Builder cortexBuilder = new CortexConfig.Builder();

        public Builder studyId(String studyId) {
            this.studyId = studyId;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            cortexBuilder.baseUrl(baseUrl);
            return this;
        }

        public Builder orgName(String orgName) {
            cortexBuilder.orgName(orgName);
            return this;
        }

        public Builder clientKey(String clientKey) {
            cortexBuilder.clientKey(clientKey);
            return this;
        }

        /**
         * Each call builds a new CortexConfig from the settings given so far, so one builder can
         * yield several configs.
         */
        public AxonConfig build() {
            return new AxonConfig(studyId, cortexBuilder.build());
        }
    }
}
