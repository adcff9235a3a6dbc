/*
 * Holds study error messages per code and locale, answering for the locale last set and falling
 * back to its language.
 */
package com.lorvirix.axon.managers.localization;

import com.lorvirix.axon.model.study.Study;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ErrorMessageRepositoryImpl implements ErrorMessageRepository {

    /**
     * Starts as the device locale, such as "en_US".
     */
    public String locale = Locale.getDefault().toString();
    public Map<String, Map<String, String>> localizedMap = new HashMap<>();

    @Override
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Looks the locale up as given ("es_MX"), then by its language alone ("es").
     */
    @Override
    public String getMessage(String errCode) {
        Map<String, String> messages = localizedMap.get(errCode);
        if (messages == null || locale == null) {
            return null;
        }
        String message = messages.get(locale);
        // Splitting on "_" or "-" covers both "es_MX" and "es-MX"; a bare "es" just repeats the
        // first lookup.
        return message != null ? message : messages.get(locale.split("[_-]")[0]);
    }

    @Override
    public void updateLocalizedMap(Study study, Map<String, Map<String, String>> localizedMap) {
        // Stores the given map itself rather than a copy.
        this.localizedMap = localizedMap;
    }
}
