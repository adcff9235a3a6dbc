// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.utils;

public class TextUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
