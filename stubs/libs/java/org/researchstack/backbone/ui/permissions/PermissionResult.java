// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.permissions;

/** Passed to PermissionListener.onPermissionGranted; the app reads nothing from it. */
public class PermissionResult {
}
