// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.storage.file;

public class SimpleFileAccess {
}
