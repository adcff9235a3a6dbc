/*
 * Stores the Google Fit uploader's state in one SharedPreferences file per account, or a shared
 * "common" file when the account is null. For each account it keeps the sets of data types granted
 * for reading and for writing, a grant timestamp for each type and a historical-data flag for each
 * read type. It also keeps the pending upload blocks: a set of block IDs per data type, plus from
 * and to milliseconds keyed by each ID. An enabled flag, which holds the account string itself, is
 * set by enableUpload, cleared by disableUpload and checked by the upload job before it asks to be
 * rescheduled.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessOptions;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GFitPreferences {

    public static final String GFIT_PREFERENCES_NAME = "gfituploader_preferences";
    /**
     * Holds the READ grants; the read and write helpers choose this key for every access type
     * other than WRITE.
     */
    public static final String GFIT_PREF_SAVE_SET = "gfituploader_save_set";
    public static final String GFIT_PREF_WRITE_SET = "gfituploader_write_set";
    public static final String PREFIX_GRANTED_DATE = "granted_";
    public static final String PREFIX_HISTORICAL = "historical_";
    /**
     * Followed by the data type's string, this names the set of block IDs stored for that type.
     */
    public static final String PREFIX_UPLOAD_IDS_SET = "uploads_ids_";
    /**
     * Followed by a block ID, this key and PREFIX_UPLOAD_TO_DATE hold the block's bounds as epoch
     * milliseconds.
     */
    public static final String PREFIX_UPLOAD_FROM_DATE = "from_";
    public static final String PREFIX_UPLOAD_TO_DATE = "to_";
    public static final String GFIT_PREF_UPLOAD_ENABLED = "upload_enabled_account";

    /**
     * Produces a timestamp down to milliseconds with a numeric zone offset, so a stored grant date
     * parses back without losing the zone.
     */
    public static String GRANTED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final DateFormat grantedDateFormat = new SimpleDateFormat(GRANTED_DATE_FORMAT);

    public static void disableUpload(@NonNull Context context, @NonNull String account) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        final SharedPreferences.Editor editor = preferences.edit();
        // Removing the key rather than writing false makes isUploadEnabled fall back to its
        // default, which does not match a non-empty account.
        editor.remove(GFIT_PREF_UPLOAD_ENABLED);
        editor.apply();
    }

    public static void enableUpload(@NonNull Context context, @NonNull String account) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        final SharedPreferences.Editor editor = preferences.edit();
        // The value is the account itself, so isUploadEnabled also checks that the flag belongs to
        // this account.
        editor.putString(GFIT_PREF_UPLOAD_ENABLED, account);
        editor.apply();
    }

    @NonNull
    public static List<Scope> getGoogleApiRequiredScopes(@NonNull Context context, @NonNull String account) {
        List<HealthFitDataType> readTypes = GFitPreferences.getHealthTypeGrantedPermissions(context, account,
                PermissionAccessType.READ);
        List<HealthFitDataType> writeTypes = GFitPreferences.getHealthTypeGrantedPermissions(context, account,
                PermissionAccessType.WRITE);
        FitnessOptions fitnessOptions = GFitUtils.buildFitnessOptions(GFitUtils.dataTypesArrayFromHealthFitDataType(readTypes),
                GFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes));
        return fitnessOptions.getImpliedScopes();
    }

    @NonNull
    public static List<HealthFitDataType> getHealthTypeGrantedPermissions(@NonNull Context context,
                                                        @NonNull String account,
                                                        @NonNull PermissionAccessType accessType) {

        Set<String> entries = null;
        // Any access type other than WRITE reads the read-grant set.
        String key = GFIT_PREF_SAVE_SET;
        if (accessType == PermissionAccessType.WRITE) {
            key = GFIT_PREF_WRITE_SET;
        }
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        // With nothing stored, the empty default gives an empty list rather than null.
        entries = preferences.getStringSet(key, new HashSet<>());

        final List<HealthFitDataType> grantedDataTypesArray = new ArrayList<>();
        final Iterator<String> it = entries.iterator();
        while (it.hasNext()) {
            final String type = it.next();
            final HealthFitDataType dataType = HealthFitDataType.fromString(type);
            grantedDataTypesArray.add(dataType);
        }
        return grantedDataTypesArray;
    }

    public static SharedPreferences getPreferences(@NonNull Context context, @Nullable String account) {
        // A null account, which only saveHealthTypePermissionGranted accepts, writes to the shared
        // "common" file and not to any account's file.
        return context.getSharedPreferences(GFIT_PREFERENCES_NAME + "_" + (account == null ? "common" : account),
                Context.MODE_PRIVATE);
    }

    @NonNull
    public static List<GFitUploadBlock> getStoredUploadBlocksOrdered(@NonNull Context context, @NonNull String account,
                                                                    @NonNull HealthFitDataType dataType) {
        final List<GFitUploadBlock> uploadBlocks = new LinkedList<>();
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        final Set<String> set = preferences.getStringSet(PREFIX_UPLOAD_IDS_SET + dataType.toString(), new HashSet<>());
        for (String item : set) {
            // A block whose bounds are missing gets 0, which becomes the epoch as a Date.
            final long fromMillis = preferences.getLong(PREFIX_UPLOAD_FROM_DATE+item, 0);
            final long toMillis = preferences.getLong(PREFIX_UPLOAD_TO_DATE+item, 0);
            final GFitUploadBlock uploadBlock = new GFitUploadBlock(dataType, fromMillis, toMillis);
            uploadBlocks.add(uploadBlock);
        }

        // The ID set has no order, so sorting by start date puts the earliest block first; for
        // example, blocks starting at 5000 and 1000 come back as 1000 and then 5000.
        Collections.sort(uploadBlocks, new Comparator<GFitUploadBlock>() {
            @Override
            public int compare(GFitUploadBlock o1, GFitUploadBlock o2) {
            return o1.getFrom().compareTo(o2.getFrom());
            }
        });

        return uploadBlocks;
    }

    public static Date healthTypeGrantedDate(@NonNull Context context,
                                             @NonNull String account,
                                             @NonNull HealthFitDataType dataType) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        final String type = dataType.toString();

        // The default is the current time, so a type with no stored grant reads as granted now,
        // and a parse failure gives the same result.
        String dateString = grantedDateFormat.format(new Date());
        dateString = preferences.getString(PREFIX_GRANTED_DATE + type, dateString);

        Date result;
        try {
            result = grantedDateFormat.parse(dateString);
        } catch (ParseException e) {
            result = new Date();
        }

        return result;
    }

    public static Boolean healthTypeIncludesHistorical(@NonNull Context context,
                                             @NonNull String account,
                                             @NonNull HealthFitDataType dataType) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        // A type that was never granted for reading, or was only granted for writing, reports
        // false.
        return preferences.getBoolean(PREFIX_HISTORICAL + dataType.toString(), false);
    }

    public static boolean isUploadEnabled(@NonNull Context context, @NonNull String account) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        // The comparison ignores case, so the flag matches an account that differs from it only in
        // letter case.
        return preferences.getString(GFIT_PREF_UPLOAD_ENABLED, "").equalsIgnoreCase(account);
    }

    public static void removeUploadBlock(@NonNull Context context, @NonNull String account,
                                         @NonNull GFitUploadBlock uploadBlock) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        final Set<String> set = preferences.getStringSet(PREFIX_UPLOAD_IDS_SET + uploadBlock.getDataType().toString(), new HashSet<>());
        // The set is changed in place and then written back with the block's from and to keys
        // removed.
        if (set.contains(uploadBlock.getId())) {
            set.remove(uploadBlock.getId());
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREFIX_UPLOAD_FROM_DATE + uploadBlock.getId());
        editor.remove(PREFIX_UPLOAD_TO_DATE + uploadBlock.getId());
        editor.putStringSet(PREFIX_UPLOAD_IDS_SET + uploadBlock.getDataType().toString(), set);
        editor.apply();
    }

    public static void saveHealthTypePermissionGranted(@NonNull Context context,
                                                       @Nullable String account,
                                                       @NonNull HealthFitDataType dataType,
                                                       @NonNull PermissionAccessType permissionAccessType,
                                                       boolean includedHistorical) {

        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        String key = GFIT_PREF_SAVE_SET;
        if (permissionAccessType == PermissionAccessType.WRITE) {
            key = GFIT_PREF_WRITE_SET;
        }
        final String type = dataType.toString();
        Set<String> entries = preferences.getStringSet(key, new HashSet<>());
        // Only the first grant of a type records its date and historical flag; granting it again
        // leaves the original grant date in place.
        if (!entries.contains(type)) {
            entries.add(type);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(key, entries);
            if (permissionAccessType == PermissionAccessType.READ) {
                editor.putBoolean(PREFIX_HISTORICAL + type, includedHistorical);
            }
            final String dateString = grantedDateFormat.format(new Date());
            editor.putString(PREFIX_GRANTED_DATE + type, dateString);
            // commit writes synchronously, so the grant is stored before markPermissionsAsGranted
            // returns to the caller that reports success.
            editor.commit();
        }
    }

    public static void saveNewUploadBlock(@NonNull Context context, @NonNull String account,
                                          @NonNull GFitUploadBlock uploadBlock) {
        final SharedPreferences preferences = GFitPreferences.getPreferences(context, account);
        final Set<String> set = preferences.getStringSet(PREFIX_UPLOAD_IDS_SET + uploadBlock.getDataType().toString(), new HashSet<>());
        // IDs are compared without regard to case, and a block that is already stored leaves every
        // key unchanged.
        for(String item : set) {
            if (item.equalsIgnoreCase(uploadBlock.getId())) {
                return;
            }
        }

        // Clean up old values
        {
            final SharedPreferences.Editor editor = preferences.edit();
            // Writing null removes the ID set key in its own edit before the updated set is
            // written back below.
            editor.putStringSet(PREFIX_UPLOAD_IDS_SET + uploadBlock.getDataType().toString(), null);
            editor.apply();
        }

        set.add(uploadBlock.getId());
        {
            final SharedPreferences.Editor editor = preferences.edit();
            // The bounds are stored under the block's ID, which already contains those same
            // milliseconds, so a block's bounds and its key always agree.
            editor.putLong(PREFIX_UPLOAD_FROM_DATE + uploadBlock.getId(), uploadBlock.getFromMillis());
            editor.putLong(PREFIX_UPLOAD_TO_DATE + uploadBlock.getId(), uploadBlock.getToMillis());
            editor.putStringSet(PREFIX_UPLOAD_IDS_SET + uploadBlock.getDataType().toString(), set);
            editor.apply();
        }
    }
}
