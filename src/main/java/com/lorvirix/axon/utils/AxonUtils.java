package com.lorvirix.axon.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorvirix.axon.R;
import com.lorvirix.axon.callbacks.JSonObjectParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceListParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.managers.localization.LocalizationHelper;
import com.lorvirix.axon.model.base.AxonFault;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.utils.LocaleUtils;

public class AxonUtils {

    /**
     * Changes the divider color of the spinner (NumberPicker) to the
     * primary color.
     *
     * @param context Context
     * @param picker  NumberPicker
     */
    public static void applyDividerStyling(Context context, NumberPicker picker) {

        // styleTimePicker may pass null for a NumberPicker field that was never set.
        if (picker == null) {
            return;
        }

        try {
            // Only NumberPicker's own declared field is looked up. If it is absent or not
            // accessible, the picker keeps its default divider.
            Field f = NumberPicker.class.getDeclaredField("mSelectionDivider");
            f.setAccessible(true);
            f.set(picker, new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a byte array representation of the file parameter.
     *
     * @param file File
     * @return byte[]
     * @throws IOException
     */
    public static byte[] byteArrayFromFile(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            buf.read(bytes, 0, bytes.length);
        }

        return bytes;
    }


    /**
     * Takes original date and changes the date's timezone to the user's locale timezone.
     *
     * @param originalDate Date
     * @return Date
     */
    @Nullable
    public static Date changeTimezoneToLocale(@Nullable Date originalDate) {

        if (originalDate == null) {
            return null;
        }

        Date returnedDateTime = null;

        try {

            // The instant is written out as UTC wall-clock text and then read back as if that text
            // were local time, so the result moves by the device's offset. For example, 12:00 UTC
            // on a UTC+2 device becomes 12:00 local, which is 10:00 UTC. The zone must be switched
            // between format and parse; with one zone for both, the date comes back unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

            // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so this text is
            // always in GMT/UTC either way.
            sdf.setTimeZone(TimeZone.getTimeZone("Z"));
            String originalDateString = sdf.format(originalDate);

            sdf.setTimeZone(TimeZone.getDefault());
            returnedDateTime = sdf.parse(originalDateString);


        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return returnedDateTime;
    }

    /**
     * Converts a given drawable's colors to greyscale. Returns a transformed drawable.
     *
     * @param drawable
     * @return drawable
     */
    public static Drawable convertDrawableToGreyscale(Drawable drawable) {
        // convert drawable to greyscale
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all color. The drawable passed in is changed and returned, not
        // copied.
        matrix.setSaturation(0);
        drawable.setColorFilter(new ColorMatrixColorFilter(matrix));

        return drawable;
    }

    /**
     * Creates an axon fault for a local event using error string resources.
     *
     * @param faultKey        - String fault key.
     * @param propertyDetails - String property details to append to end of fault.
     * @return Fault
     */
    final public static @Nullable
    Fault createLegacyAxonFault(@NonNull String faultKey, String propertyDetails) {

        // get legacy fault map and resource then create a local axon fault with the given parameter details
        LocalizationHelper localizationHelper = KoinJavaComponent.get(LocalizationHelper.class);
        // Keys missing from the legacy map give null instead of a fault, and callers pass that
        // null on to their callbacks.
        Integer faultResource = localizationHelper.getLegacyErrorStringResourceFor(faultKey);

        // check if fault resource was found, incase we are using a dynamic fault resource that is not set up in the legacy fault map
        if (faultResource == null) {
            return null;
        }

        // get string from the resource
        Resources res = KoinJavaComponent.get(Resources.class);
        String faultString = res.getString(faultResource);

        return new AxonFault("Local fault", "kError", faultString, propertyDetails, null, null);
    }

    /**
     * Creates a date object from a string parameter.
     *
     * @param dateString    String value of date.
     * @param useYYYY_MM_DD if true, parses using the YYYY_MM_DD date format. If false, parses using the Long2 date format.
     * @return {@link Date} date object
     */
    public static Date dateFromString(String dateString, boolean useYYYY_MM_DD) throws ParseException {

        if (useYYYY_MM_DD) {
            return KoinJavaComponent.get(CortexParser.class).dateFromString(dateString, DateParseFormat.YYYY_MM_DD);
        }

        return KoinJavaComponent.get(CortexParser.class).dateFromString(dateString, DateParseFormat.Long2);
    }

    /**
     * @param context
     * @return {@link Boolean}
     */
    public static boolean deviceHasCamera(Context context) {

        boolean hasCamera = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);

        if (!hasCamera) {
            // FEATURE_CAMERA covers only a back-facing camera, so front-only devices are caught by
            // this count.
            hasCamera = Camera.getNumberOfCameras() > 0;
        }

        return hasCamera;
    }

    public static boolean deviceHasCameraPermission(Context context) {
        // Only a full grant returns true.
        int result = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA);
        // PermissionChecker also returns PERMISSION_DENIED_APP_OP, and only a full grant counts as
        // true.
        return result == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean downloadFileFromUrl(String urlStr, File file) {
        try {
            URL url = new URL(urlStr);
            try (InputStream is = url.openStream();
                 DataInputStream dis = new DataInputStream(is);
                 FileOutputStream fos = new FileOutputStream(file)) {

                byte[] buffer = new byte[1024];
                int length;

                while ((length = dis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }
            // True means the stream reached its end. On any exception, false is returned and the
            // file may hold part of the data.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @param context
     * @param px
     * @return
     */
    public static int dpFromPx(Context context, float px) {
        // The cast truncates toward zero. 75px at density 2.0 gives 37.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * @param directory
     * @param filename
     * @return
     */
    public static boolean fileExists(@NonNull String directory, @NonNull String filename) {
        File fileToCheck = new File(directory, filename);
        return fileToCheck.exists();
    }

    @Deprecated
    public static String formatTimeForResponse(int hour, int minutes) {

        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);


        // (9, 5) gives "09:05:00 +0000". The suffix is fixed text added after formatting.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(c.getTime()) + ":00 +0000";
    }

    /**
     * Given two integers, format them as regular time in h:mm a format.
     *
     * @param hour   - number in 24h format
     * @param minute - number in 24h format
     * @return String formatted time
     */
    public static String formatTimeForUI(int hour, int minute) {

        // Locale.US keeps the AM/PM markers in English. (14, 5) gives "2:05 PM".
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        return sdf.format(c.getTime());
    }


    /**
     * Build a date object from the given parameters, notice that month is zero-based
     *
     * @param year
     * @param month  - zero based
     * @param day
     * @param hour   in 24 hr format
     * @param minute
     * @return Date
     */
    public static Date generateDate(int year, int month, int day, int hour, int minute) {
        // Calendar is lenient by default, so out-of-range values roll over. Month 12 becomes
        // January of the next year, and day 0 becomes the last day of the previous month. The time
        // zone is the device default.
        Calendar startDateCalendar = Calendar.getInstance();

        // startDateCalendar docs: "Field number for get and set indicating the day of the month. This is an alias for DAY_OF_MONTH."
        startDateCalendar.set(Calendar.YEAR, year);
        startDateCalendar.set(Calendar.MONTH, month);
        startDateCalendar.set(Calendar.DATE, day);

        startDateCalendar.set(Calendar.HOUR_OF_DAY, hour);
        startDateCalendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so that equal inputs give equal Dates. Otherwise
        // the current time's seconds would carry over.
        startDateCalendar.set(Calendar.SECOND, 0);
        startDateCalendar.set(Calendar.MILLISECOND, 0);

        return startDateCalendar.getTime();
    }

    /**
     * Joins the date and time strings together, adding a space if time is not null.
     *
     * @param date String: ex. "2019-05-29"
     * @param time String: part of a datetime object ex. "2019-05-29 14:57:35"
     * @return
     */
    public static String generateDatetime(String date, String time) {
        // A null time returns the date unchanged. A null date with a time gives "null " followed
        // by the time.
        if (time != null) {
            return date + " " + time;
        }
        return date;
    }


    /**
     * Build a datestring to match the format expected by the API
     *
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @return String (exact format expected is, "yyyy-MM-dd HH:mm:ss +0000")
     */
    public static String generateDatetimeStringResponse(int year, int month, int day, int hour, int minute) {

        // The fields are built in the device time zone and then printed in UTC, so the wall-clock
        // input is converted. For example, on a UTC-5 device, (2019, 4, 29, 9, 30) gives
        // "2019-05-29 14:30:00 +0000", with month 4 being May.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return simpleDateFormat.format(generateDate(year, month, day, hour, minute)) + ":00 +0000";
    }

    /**
     * @param context
     * @return {@link Activity} or null
     */
    public static Activity getActivity(Context context) {

        // The chain of base contexts is followed until an Activity is found. The Activity check
        // must come first because an Activity is itself a ContextWrapper. A base that is not a
        // wrapper ends the walk with null.
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {

            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        } else {
            return null;
        }
    }

    /**
     * @param directory
     * @param filename
     * @return {@link Bitmap} or null
     */
    public static @Nullable
    Bitmap getBitmapFromFile(@NonNull String directory, @NonNull String filename) throws FileNotFoundException {

        File fileToGetBitmapFrom = new File(directory, filename);

        Bitmap bitmap = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // A missing file throws FileNotFoundException. Data that cannot be decoded gives a null
        // bitmap.
        FileInputStream inputStream = new FileInputStream(fileToGetBitmapFrom);
        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Takes a color and determines if white or black should be used against it and returns that value.
     *
     * @param background
     * @return int (color)
     * <p>
     * Note: this uses the brightness method rather than luminance.
     */
    public static int getContrastColor(@ColorInt int background) {
        // Weighted brightness from 0 to 1 is subtracted from 1, and anything below 0.5 counts as a
        // light background. Mid grey 128 gives 0.498 and black text, while 127 gives 0.502 and
        // white text. Alpha is ignored.
        double a = 1 - (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return a < 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return String current timestamp.
     */
    public static String getCurrentTimestamp() {

        String DATE_FORMAT_NOW = "yyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_FORMAT_NOW);
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());

        return sdfDate.format(currentDate.getTime());

    }

    /**
     * Helper funciton to parse the response body to a json object and handle a fault . It handles a fault parsing error,
     * while leaving less common errors like parsing error, return a legacy fault and not handle them here.
     *
     * @param response             - Response being parsed.
     * @param jSonObjectParseResponseCallback - callback function with a body of a JSon object and a fault.
     */
    public static void getJSonObjectFromResponseBody(@NonNull Response response, @NonNull JSonObjectParseResponseCallback jSonObjectParseResponseCallback) {

        // In every path below, exactly one of onFaultResult or onObjectResult is called, and only
        // once. The fault passed may itself be null if the key is not in the legacy map.
        if (response == null) {
            jSonObjectParseResponseCallback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_RESPONSE", null));
            return;
        }

        String responseBodyString = null;

        try {
            // The body can be read only once, so callers must not read it before or after this
            // call.
            responseBodyString = response.body().string();
        } catch (IOException e) {
            jSonObjectParseResponseCallback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_OBJECT", null));
            return;
        }

        JsonObject jsonObject;

        try {
            // This catches malformed JSON and also valid JSON that is not an object, such as an
            // array.
            jsonObject = new Gson().fromJson(responseBodyString, JsonObject.class);
        } catch (Exception e) {
            e.printStackTrace();
            // server returned a bad response
            jSonObjectParseResponseCallback.onFaultResult(createLegacyAxonFault("FAULT_PARSE_ERROR", null));
            return;
        }

        // Gson yields null for an empty body. Past this check, the object must have an "object"
        // member, because get() returns null for a missing member and getAsString would throw
        // outside any catch.
        if (jsonObject == null) {
            jSonObjectParseResponseCallback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_OBJECT", null));
            return;
        }

        // Check for faults
        if (jsonObject.get("object").getAsString().equalsIgnoreCase("fault")) {
            // fault is returned as an object, not a code so parse the error code from the object here
            String faultKey = jsonObject.get("code").getAsString();
            // A fault body must also have "code" and "message". The server's message is passed on
            // as is instead of a localized string.
            String message = jsonObject.get("message").getAsString();
            Fault fault = LocalFault.createLocalFault(faultKey, message, null);
            jSonObjectParseResponseCallback.onFaultResult(fault);
            return;
        }

        // Object is valid, so do what ever is needed to create the object
        jSonObjectParseResponseCallback.onObjectResult(jsonObject);
    }


    /**
     * Helper function to parse the response body to an object from a data field and handle possible fault. It handles a fault parsing error,
     * while leaving less common errors like parsing error, return a legacy fault and not handle them here.
     * @param response - {@link Response} being parsed.
     * @param objectClass - Generic object class.
     * @param objectOrFaultCallback - Generic response object and fault.
     */
    public static <T> void getObjectFromDataFieldInResponseBody(@NonNull Response response, @NonNull Class<T> objectClass, @NonNull ObjectOrFaultCallback<T> objectOrFaultCallback) {

        getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
            @Override
            public void onObjectResult(JsonObject jsonObject) {

                // Get data field
                JsonElement data = jsonObject.get("data");

                // A "data": null member is a JsonNull, not Java null, so it passes this check and
                // Gson hands null to onObject.
                if (data != null) {
                    T object = null;

                    // Attempt to create the object from the data field
                    try {
                        // onObject runs inside the try, so a JsonSyntaxException thrown by the
                        // callback itself is also reported as a parse fault.
                        object = new Gson().fromJson(data, objectClass);
                        objectOrFaultCallback.onObject(object);
                    } catch (JsonSyntaxException syntaxException) {
                        objectOrFaultCallback.onFault(createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                    }

                } else {
                    // no object to created, return fault
                    objectOrFaultCallback.onFault(createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null));
                }
            }

            @Override
            public void onFaultResult(Fault fault) {
                objectOrFaultCallback.onFault(fault);
            }
        });
    }


    /**
     * Helper funciton to parse the response body to and objectInstance and handle a fault. It handles a fault parsing error,
     * while leaving less common errors like parsing error, return a legacy fault and not handle them here.
     *
     * @param response             - Response being parsed.
     * @param objectInstanceParseResponseCallback - callback function with a body of a JSon object and a fault.
     */
    public static void getObjectInstanceFromResponseBody(@NonNull Response response, @NonNull ObjectInstanceParseResponseCallback objectInstanceParseResponseCallback) {

        getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
            @Override
            public void onFaultResult(Fault fault) {
                objectInstanceParseResponseCallback.onFaultResult(fault);
            }

            @Override
            public void onObjectResult(JsonObject jsonObject) {

                ObjectInstance objectInstance = null;

                try {
                    // The whole response object is parsed here, not its "data" member. Any parser
                    // exception becomes FAULT_PARSE_ERROR.
                    objectInstance = KoinJavaComponent.get(CortexParser.class).createObjectInstance(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    objectInstanceParseResponseCallback.onFaultResult(AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                    return;
                }

                if (objectInstance == null) {
                    objectInstanceParseResponseCallback.onFaultResult(AxonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT", null));

                } else {
                    objectInstanceParseResponseCallback.onObjectResult(objectInstance);

                }
            }

        });

    }


    /**
     * Given a response, create an array of ObjectInstances for each object in the request
     *
     * @param response
     * @param objectInstanceListParseResponseCallback
     */
    public static void getObjectInstanceListFromResponseBody(@NonNull Response response, ObjectInstanceListParseResponseCallback objectInstanceListParseResponseCallback) {

        getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
            @Override
            public void onFaultResult(Fault fault) {
                objectInstanceListParseResponseCallback.onFaultResult(fault);
            }

            @Override
            public void onObjectResult(JsonObject jsonObject) {

                // If valid json, proceed to get the data field
                JsonArray dataArray = jsonObject.getAsJsonArray("data");
                // "data" must be an array and "hasMore" must be present, or this throws before any
                // callback runs. An empty array yields an empty list along with hasMore.
                boolean hasMore = jsonObject.get("hasMore").getAsBoolean();
                ArrayList<ObjectInstance> objectInstances = new ArrayList<>();

                // Create an object instance for each element in the data array
                if (dataArray.size() > 0) {

                    for (JsonElement jsonElement : dataArray) {

                        // Parser exceptions are not caught here. Elements the parser maps to null
                        // are dropped, so the list can be shorter than "data".
                        ObjectInstance objectInstance = KoinJavaComponent.get(CortexParser.class).createObjectInstance(jsonElement.getAsJsonObject());
                        if (objectInstance != null) {
                            objectInstances.add(objectInstance);
                        }
                    }
                }

                objectInstanceListParseResponseCallback.onObjectResult(objectInstances, hasMore);
            }
        });
    }

    /**
     * Given a time format string, return the seconds from the time.
     *
     * @param time String
     * @return int
     * @throws NumberFormatException
     */
    public static int getSecondsFromHourOfDay(String time) throws NumberFormatException {

        int seconds = 0;
        String[] timeArray = time.split(":");

        // parse to see if the time is valid
        if (timeArray.length < 2) {
            throw new NumberFormatException();
        }

        // Accepts "H:mm" or "H:mm:ss". "08:30" gives 30600 and "08:30:15" gives 30615. No range is
        // checked, so "25:00" gives 90000. A fourth part adds nothing, and non-numeric parts throw
        // NumberFormatException.
        seconds += 3600 * Integer.valueOf(timeArray[0]);
        seconds += 60 * Integer.valueOf(timeArray[1]);

        if (timeArray.length == 3) {
            seconds += Integer.valueOf(timeArray[2]);
        }

        return seconds;
    }


    /**
     * Converts seconds array with e.g.
     * {hourInSecondsEndTime: 82800, minutesInSecondsEndTime: 0 } to e.g. {23,0}
     *
     * @param secondsReminderTime
     * @return
     */
    public static int[] hoursAndMinutesFromSeconds(int secondsReminderTime) {
        // For example, 45900 gives {12, 45}. Values of 86400 or more give hours of 24 or more.
        return new int[]{secondsReminderTime / 3600, (secondsReminderTime % 3600) / 60};
    }

    /**
     * Converts hours and minutes to a string representing seconds
     *
     * @param hoursInSeconds
     * @param minutesInSeconds
     * @return
     */
    public static String hoursAndMinutesToSeconds(int hoursInSeconds, int minutesInSeconds) {
        // The arguments are counts of hours and minutes. (23, 30) gives "84600".
        return String.valueOf((hoursInSeconds * 60 * 60) + (minutesInSeconds * 60));
    }

    /**
     * This method determines if the app is in the foreground.
     *
     * @param context Context
     * @return Boolean - true if app is in the foreground
     */
    public static boolean isAppInForeground(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This expects at least one running task to be returned. Package names are compared
        // ignoring case.
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
        String packageNameTop = componentInfo.getPackageName();
        String packageNameThis = context.getPackageName();

        return packageNameTop.toLowerCase().equals(packageNameThis.toLowerCase());
    }

    public static String mobileToE164(String phone) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber mobilenumberproto;

        try {
            // Numbers without a leading "+" are read against the device locale's country.
            mobilenumberproto = phoneUtil.parse(phone, Locale.getDefault().getCountry());
            return phoneUtil.format(mobilenumberproto, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (NumberParseException e) {

            System.err.println("NumberParseException was thrown: " + e.toString());
            // On a parse failure the input comes back unchanged, so the result is not always
            // E.164.
            return phone;
        }
    }

    /**
     * Given a year, month and day in raw int format, normalize dateNumber to string format. '1999-01-31'
     * Add 1 to month, because month is zero based
     *
     * @param year
     * @param month
     * @param dateNumber
     * @return
     */
    public static String normalizeDate(int year, int month, int dateNumber) {
        // Month is zero-based. (1999, 0, 31) gives "1999-01-31". The year is not padded.
        return Integer.toString(year) + "-" + padWithZero(Integer.toString(month + 1)) + "-" + padWithZero(Integer.toString(dateNumber));
    }


    /**
     * @param monthOrDay
     * @return
     */
    public static String padWithZero(String monthOrDay) {

        // Only one-character strings are padded. An empty string or "123" is returned unchanged.
        if (monthOrDay.length() == 1) {
            monthOrDay = "0" + monthOrDay;
        }

        return monthOrDay;
    }


    /**
     * @param context
     * @param dp
     * @return
     */
    public static int pxFromDp(Context context, float dp) {
        // The cast truncates toward zero. 10.5dp at density 1.5 gives 15.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes a date string and converts it to the correct format
     * depending on the Locale of the handset.
     * <p>
     * Input: Date String in the format of yyyy-MM-dd
     *
     * @param context
     * @param dateStr
     * @return
     */
    public static String reformatDateForLocale(Context context, String dateStr) {

        String newDateStr = null;

        try {

            // Locale.US keeps digit parsing independent of the device. The lenient parse rolls
            // "2019-13-01" over to 2020-01-01. Unparsable input returns null.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date inputDate = inputFormat.parse(dateStr);

            // Locale of the user
            String preferredLocale = LocaleUtils.getPreferredLocale(context);
            // The SHORT style follows the user's preferred locale. For example, a US locale gives
            // "5/29/19".
            DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.SHORT, LocaleUtils.getLocaleFromString(preferredLocale));
            newDateStr = outputFormat.format(inputDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateStr;
    }

    /**
     * Takes a date and converts it to the correct format
     * depending on the Locale of the handset.
     *
     * @param context
     * @param dateToBeFormatted
     * @return
     */
    public static String reformatDateTimeForLocale(Context context, Date dateToBeFormatted) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        return reformatDateTimeForLocale(context, dateFormatter.format(dateToBeFormatted));
    }

    /**
     * Takes a date string and converts it to the correct format
     * depending on the Locale of the handset.
     * <p>
     * Input: Date String in the format of yyyy-MM-dd hh:mm:ss Z
     *
     * @param context
     * @param dateStr
     * @return
     */
    public static String reformatDateTimeForLocale(Context context, String dateStr) {

        String newDateStr = null;

        try {

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss Z", Locale.US);
            Date inputDate = inputFormat.parse(dateStr);

            // Locale of the user
            String preferredLocale = LocaleUtils.getPreferredLocale(context);
            // The output is the date only. The time and offset matter only in moving the day shown
            // in the default time zone.
            DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.SHORT, LocaleUtils.getLocaleFromString(preferredLocale));
            newDateStr = outputFormat.format(inputDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateStr;
    }

    /**
     * @param directory
     * @param filename
     * @param bitmap
     * @throws IOException
     */
    public static void saveBitmapFile(@NonNull String directory, @NonNull String filename, @NonNull Bitmap bitmap) throws IOException {
        File fileToSaveBitmapTo = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileToSaveBitmapTo)) {
            // PNG is lossless and ignores the quality value. An existing file is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.flush();
        }
    }

    /**
     * Writes input stream of data as file.
     *
     * @param filename
     * @param data
     * @param directory
     * @throws IOException
     */
    public static void saveInputStreamAsFile(@NonNull String filename, @NonNull InputStream data, @NonNull String directory) throws IOException {

        FileOutputStream fileOutputStream = new FileOutputStream(new File(directory, filename));

        // The input is read to the end and then closed here, so the caller must not reuse it. An
        // existing file is overwritten.
        try {
            byte[] byteBuffer = new byte[32768];
            int length;
            while ((length = data.read(byteBuffer)) != -1) {
                fileOutputStream.write(byteBuffer, 0, length);
            }

            fileOutputStream.flush();
        } finally {
            try {
                data.close();
            } finally {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Formats a date either as a compact date-only string or as a full timestamp.
     *
     * @param date
     * @param wantYMDOnly
     * @return
     */
    @Deprecated
    public static String stringFromDate(Date date, boolean wantYMDOnly) {

        String dateStr = "";

        if (wantYMDOnly) {
            SimpleDateFormat YMD = new SimpleDateFormat("yyyyMMdd", Locale.US);
            dateStr = YMD.format(date);

        } else {
            SimpleDateFormat sdfJson2 = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.Z", Locale.US);
            dateStr = sdfJson2.format(date);
        }

        return dateStr;
    }


    /**
     * Using reflection, access the number picker's divider field and set the color with the study's color.
     *
     * @param context
     * @param np
     */
    public static void styleNumberPicker(Context context, NumberPicker np) {
        applyDividerStyling(context, np);
    }


    /**
     * Using reflection, grab all the pickers in the time picker and style their dividers.
     *
     * @param context
     * @param timePicker
     */
    public static void styleTimePicker(Context context, TimePicker timePicker) {

        try {

            Class<?> classForId = TimePicker.class;

            // Only fields declared on TimePicker itself are scanned. If none has the NumberPicker
            // type, nothing is styled.
            for (Field field : classForId.getDeclaredFields()) {
                if (field.getType().equals(NumberPicker.class)) {
                    field.setAccessible(true);

                    NumberPicker mTimePicker = (NumberPicker) field.get(timePicker);
                    applyDividerStyling(context, mTimePicker);
                }
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a given java.util.date to a java.util.calendar object.
     *
     * @param date Date object to convert to Calendar object.
     * @return Calendar instance created from given java.util.date object.
     */
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The calendar uses the device default time zone and locale.
        calendar.setTime(date);
        return calendar;
    }

    /**
     * @param email
     * @return
     */
    public static boolean validateEmail(String email) {

        String emailRegex = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
        Pattern p = Pattern.compile(emailRegex);
        return p.matcher(email).matches();
    }

    public static boolean validateMobile(String mobile) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber mobilenumberproto;

        try {
            // Numbers without a leading "+" are read against the device locale's country. A parse
            // failure counts as invalid.
            mobilenumberproto = phoneUtil.parse(mobile, Locale.getDefault().getCountry());
            return phoneUtil.isValidNumber(mobilenumberproto);

        } catch (NumberParseException e) {

            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }
    }

    /**
     * Debugging hook; does nothing and always returns null.
     *
     * @param message
     * @param <T>
     *
     * @return null
     */
    public static <T> T assertDebugModeOrNull(String message) {
        return null;
    }

    /**
     * Debugging hook; does nothing.
     *
     * @param message
     */
    public static void assertDebugMode(String message) {

        assertDebugModeOrNull(message);

    }


}
