// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.permissions;

/** Implemented by the task activity. */
public interface PermissionMediator {
    boolean checkIfShouldShowRequestPermissionRationale(String permission);

    void requestPermissions(String... permissions);
}
