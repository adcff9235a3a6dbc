package com.lorvirix.axon.managers.localization;

import com.lorvirix.axon.model.study.Study;

import java.util.Map;

/**
 * The study's own messages for server error codes (c_localized_faults), in the preferred locale.
 */
public interface ErrorMessageRepository {

    void setLocale(String locale);

    /**
     * @return the message for errCode in the current locale, or null
     */
    String getMessage(String errCode);

    /**
     * @param localizedMap errCode → (locale → message)
     */
    void updateLocalizedMap(Study study, Map<String, Map<String, String>> localizedMap);
}
