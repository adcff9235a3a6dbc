// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/** Strings in the locale the app chose (kept in preferences), such as "en_US" or "es". */
public class LocaleUtils {
    private static final String KEY = "preferred_locale";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("rsb_locale", Context.MODE_PRIVATE);
    }

    public static void setPreferredLocale(Context context, String locale) {
        preferences(context).edit().putString(KEY, locale).apply();
    }

    public static String getPreferredLocale(Context context) {
        return preferences(context).getString(KEY, Locale.getDefault().toString());
    }

    public static Locale getLocaleFromString(String locale) {
        return Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public static String getLocalizedString(Context context, int id, Object... args) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getLocaleFromString(getPreferredLocale(context)));
        Context localized = context.createConfigurationContext(configuration);
        return args.length == 0 ? localized.getString(id) : localized.getString(id, args);
    }
}
