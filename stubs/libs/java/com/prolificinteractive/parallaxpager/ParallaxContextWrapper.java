// Stand-in for ParallaxPager's ParallaxContextWrapper (not served by any registry here): only the members this app
// calls. It wraps a context and adds nothing; nothing in this app creates one, so the app's check of it is never true.
package com.prolificinteractive.parallaxpager;

import android.content.Context;
import android.content.ContextWrapper;

public class ParallaxContextWrapper extends ContextWrapper {
    public ParallaxContextWrapper(Context base) {
        super(base);
    }
}
