package com.lorvirix.axon.managers.localization;

import androidx.annotation.Nullable;

import com.lorvirix.axon.MDAxon;
import com.lorvirix.axon.R;
import com.lorvirix.cortex.model.Fault;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages for faults: the SDK's own (legacy) fault keys map to string resources, and server faults
 * are given the study's localized message.
 */
public class LocalizationHelper {

    public static final Map<String, Integer> LEGACY_FAULTS = new HashMap<>();

    static {
        LEGACY_FAULTS.put("FAULT_PARSE_ERROR", R.string.axon_fault_parse_error);
        LEGACY_FAULTS.put("FAULT_OBJECT_CREATION_ERROR", R.string.axon_fault_object_creation_error);
        LEGACY_FAULTS.put("FAULT_EMPTY_OBJECT", R.string.axon_fault_empty_object);
        LEGACY_FAULTS.put("FAULT_EMPTY_RESPONSE", R.string.axon_fault_empty_response);
        LEGACY_FAULTS.put("FAULT_NO_STUDY", R.string.axon_fault_no_study);
        LEGACY_FAULTS.put("FAULT_NO_PUBLIC_INFO", R.string.axon_fault_no_public_info);
        LEGACY_FAULTS.put("FAULT_NOT_LOGGED_IN", R.string.axon_fault_not_logged_in);
        LEGACY_FAULTS.put("FAULT_INCOMPLETE_PARAMS", R.string.axon_fault_incomplete_params);
        LEGACY_FAULTS.put("ILLEGAL_PARAMETERS", R.string.axon_fault_illegal_parameters);
        LEGACY_FAULTS.put("kResearchAuthenticationError", R.string.axon_fault_research_authentication);
        LEGACY_FAULTS.put("FAULT_SEND_RESPONSE_FAIL", R.string.axon_fault_send_response_fail);
        LEGACY_FAULTS.put("FAULT_PUBLIC_USER_REQUIRED", R.string.axon_fault_public_user_required);
        LEGACY_FAULTS.put("FAULT_DOWNLOAD_FAILED", R.string.axon_fault_download_failed);
        LEGACY_FAULTS.put("FAULT_FILE_SAVE_ERROR", R.string.axon_fault_file_save_error);
    }

    public final MDAxon axon;

    public LocalizationHelper(MDAxon axon) {
        this.axon = axon;
    }

    /**
     * @return the string resource of an SDK fault key, or null for an unknown key
     */
    @Nullable
    public Integer getLegacyErrorStringResourceFor(String faultKey) {
        return LEGACY_FAULTS.get(faultKey);
    }

    /**
     * @return a copy of the fault whose message is the study's message for it in locale, when it
     * has one
     */
    @Nullable
    public Fault localizeFault(@Nullable Fault fault, @Nullable String locale) {
        if (fault == null) {
            return null;
        }
        String message = axon.getLocalizedError(fault, locale);
        return new Fault(fault.getName(), fault.getCode(), message != null ? message : fault.getMessage(),
                fault.getPath(), fault.getReason(), fault.getSubfaults());
    }
}
