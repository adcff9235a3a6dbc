package com.lorvirix.cortex.model

import com.lorvirix.cortex.api.LogLevel

/**
 * Cortex configuration class.
 */
class CortexConfig(
    /**
     * The configured log level (defaults to [LogLevel.BASIC])
     */
    var logLevel: LogLevel = LogLevel.BASIC,
    /**
     * The base endpoint url.
     */
    var baseUrl: String? = null,
    /**
     * The org name, for eg: for an url ending in "/o2"
     * the orgname would be "o2".
     */
    var orgName: String? = null,
    /**
     * The clientKey.
     */
    var clientKey: String? = null,
    /**
     * Whether to check for new content to download. Default is true.
     */
    var checkForContentDownload: Boolean = true,

    /**
     * Sets whether expired file upload headers are refreshed automatically. Default is true.
     */
    var enableFileUploadAutoRefreshHeaders: Boolean = true,
    /**
     * The optional preferred locale.
     */
    var preferredLocale: String? = null) {

    /**
     * The config builder class to build the config object.
     */
    class Builder {
        /**
         * Unset String fields stay null; SessionInfo.configureWith later fills null or empty
         * baseUrl, orgName and clientKey from manifest metadata.
         */
        private var baseUrl: String? = null
        private var clientKey: String? = null
        private var orgName: String? = null
        private var preferredLocale: String? = null
        /**
         * These defaults repeat the CortexConfig constructor defaults, so a config from an empty
         * Builder matches a default-constructed one.
         */
        private var logLevel: LogLevel = LogLevel.BASIC
        private var checkForContentDownload: Boolean = true
        private var enableFileUploadAutoRefreshHeaders: Boolean = true

        /**
         * Sets the baseUrl.
         */
        fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        /**
         * Builds the CortexConfig instance.
         */
        fun build(): CortexConfig {
            // Arguments are positional and must follow the constructor order; the two Booleans sit
            // side by side, so swapping them would still compile.
            return CortexConfig(logLevel, baseUrl, orgName, clientKey, checkForContentDownload,enableFileUploadAutoRefreshHeaders, preferredLocale)
        }
        /**
         * Sets whether to check for new content to download.
         */
        fun checkForContentDownload(checkForContentDownload: Boolean) : Builder {
            this.checkForContentDownload = checkForContentDownload
            return this
        }
        /**
         * Sets the clientKey.
         */
        fun clientKey(clientKey: String): Builder {
            this.clientKey = clientKey
            return this
        }

        /**
         * Enables/disables the automatic refresh of expired file upload headers. Default is true.
         */
        fun enableFileUploadExpiredHeadersAutoRefresh(enableAutoRefreshHeaders: Boolean) : Builder {
            // The parameter name differs from the stored field, but both refer to the same upload
            // header refresh setting.
            this.enableFileUploadAutoRefreshHeaders = enableAutoRefreshHeaders
            return this
        }

        /**
         * Sets the logLevel.
         */
        fun logLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }
        /**
         * Sets the orgName.
         */
        fun orgName(orgName: String): Builder {
            this.orgName = orgName
            return this
        }
        /**
         * Sets the preferred locale.
         */
        fun preferredLocale(preferredLocale: String): Builder {
            this.preferredLocale = preferredLocale
            return this
        }
    }
}
