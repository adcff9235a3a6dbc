// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone;

public class ResourcePathManager {
    private static final ResourcePathManager instance = new ResourcePathManager();

    public static class Resource {
        public static final int TYPE_HTML = 0;
    }

    public static ResourcePathManager getInstance() {
        return instance;
    }

    /** A name with a scheme is returned as it is; any other name is an app asset. */
    public String generateAbsolutePath(int type, String name) {
        return name.contains("://") ? name : "file:///android_asset/" + name;
    }
}
