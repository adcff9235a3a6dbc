/*
 * Enum naming the four kinds of file a download item can be.
 */
package com.lorvirix.axon.flask.resourcesmanager;

public enum DownloadItemType {
    studyLogo,
    organizationLogo,
    consentPdf,
    asset
}
