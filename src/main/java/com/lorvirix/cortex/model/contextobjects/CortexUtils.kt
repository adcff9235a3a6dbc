/*
 * Provides helper routines for date parsing and formatting against three fixed patterns, path and
 * route string building, MIME-to-extension lookup, Java object serialization, Gson JSON merging,
 * age calculation, and walks over property schemas and property instances. Date parsing and
 * formatting share one SimpleDateFormat held in s_format. Both methods that touch it are
 * synchronized on the instance and reapply their pattern before each use, so the order of calls
 * does not matter. Property definition lookup fetches a SchemaManager from the Koin root scope,
 * and Gson is injected from Koin by the "gson" qualifier, so Koin must be started before those
 * members run.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.PropertyType
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class CortexUtils : KoinComponent {

    /**
     * Resolved lazily on first access, which happens only in jsonArrayFromStringList; a missing
     * "gson" definition surfaces there, not at construction.
     */
    private val gson: Gson by inject(named("gson"))

    private val kShortPattern = "yyyy-MM-dd"
    /**
     * The trailing Z in this pattern parses a numeric offset such as +0000, not a literal Z, which
     * is why dateFromString rewrites a trailing Z before parsing.
     */
    private val kLongPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    private val kLongPattern2 = "yyyy-MM-dd HH:mm:ss Z"


    /**
     * Tries the long, the second long and the short date formats in that order.
     * @param dateString The date string
     * @return The date object
     */
    @Nullable
    @Throws(ParseException::class)
    fun dateFromString(dateString: String): Date? {
        // runCatching swallows any failure of the first two attempts, including a
        // NullPointerException from a rejected format. The short-format attempt runs outside it,
        // so a string matching none of the three patterns throws ParseException from here. Each
        // attempt also rewrites the shared s_format pattern.
        return runCatching { dateFromString(dateString, DateParseFormat.Long) }.getOrNull() ?: (runCatching { dateFromString(dateString, DateParseFormat.Long2) }.getOrNull()
                ?: dateFromString(dateString, DateParseFormat.YYYY_MM_DD))
    }

    @Nullable
    private fun datePatternFromFormat(format: DateParseFormat): String? {
        // When isValid rejects the format this returns null, and both callers then throw
        // NullPointerException at pattern!!.
        if (!DateParseFormat.isValid(format)) {
            return null
        }
        when (format) {
            DateParseFormat.YYYY_MM_DD -> return kShortPattern
            DateParseFormat.Long -> return kLongPattern
            DateParseFormat.Long2 -> return kLongPattern2
        }
        return null
    }

    /**
     * Shared by stringFromDate and dateFromString; created with the first pattern requested and
     * retargeted on later calls, so it is only touched inside synchronized methods.
     */
    private var s_format: SimpleDateFormat? = null


    @Synchronized
    @Throws(ParseException::class)
    fun stringFromDate(date: Date, format: DateParseFormat): String {
        val pattern = datePatternFromFormat(format)
        // The first call builds the formatter with Locale.US; later calls keep that instance and
        // swap its pattern, so the pattern matches format whichever method ran last.
        if (s_format == null) {
            s_format = SimpleDateFormat(pattern!!, Locale.US)
        } else {
            s_format!!.applyLocalizedPattern(pattern!!)
        }
        return s_format!!.format(date)
    }


    /**
     * A trailing 'Z' (zulu) time zone is not supported by the simple date formatter,
     * this method replaces the end of the string with +0000 which is supported.
     * @param timeZoneString the dateString
     * @return zulu time string as +0000 instead
     */
    private fun getDateFormatterCompatibleZuluTimeZoneString(timeZoneString: String): String {
        var result = timeZoneString
        val last = result.length - 1
        // An empty string makes last -1, so this index throws StringIndexOutOfBoundsException.
        // Example: a value ending in 05.000Z becomes one ending in 05.000+0000, which kLongPattern
        // accepts.
        if (result[last] == 'Z') {
            result = result.substring(0, last) + "+0000"
        }
        return result
    }


    private fun getPathWithoutFirstForwardSlash(path: String): String {
        var result = path
        // Only one leading slash is removed; since the string starts with "/", replaceFirst hits
        // index 0, so "//a" becomes "/a".
        if (path.startsWith("/")) {
            val re = "/".toRegex()
            result = re.replaceFirst(path, "")
        }
        return result
    }

    fun createPath(pathComponents: List<String>?, separator: String?, leadWithSeparator: Boolean): String {
        // A null list or separator yields an empty string. Example: ["a","b"] with "/" and
        // leadWithSeparator true gives "/a/b"; an empty list with leadWithSeparator gives just
        // "/".
        if (pathComponents != null && separator != null) {
            val result = StringBuilder()
            if (leadWithSeparator) {
                result.append(separator)
            }
            val iterator = pathComponents.listIterator()
            while (iterator.hasNext()) {
                val component = iterator.next()
                result.append(component)
                if (iterator.hasNext()) {
                    result.append(separator)
                }
            }
            return result.toString()
        }
        return ""
    }

    /**
     * @param dateString The date string
     * @param format The format to parse with
     * @return The parsed Date
     * @throws ParseException if the date string doesn't match the format
     */
    @Synchronized
    @Throws(ParseException::class)
    fun dateFromString(dateString: String, format: DateParseFormat): Date {
        var dateAsString = dateString
        // Runs for every format, so a trailing Z is rewritten even when the short pattern is used.
        dateAsString = getDateFormatterCompatibleZuluTimeZoneString(dateAsString)
        val pattern = datePatternFromFormat(format)
        if (s_format == null) {
            s_format = SimpleDateFormat(pattern!!, Locale.US)
        } else {
            s_format!!.applyLocalizedPattern(pattern!!)
        }
        // SimpleDateFormat.parse(String) throws ParseException when the start of the text does not
        // match the pattern.
        return s_format!!.parse(dateAsString)
    }

    @Throws(IOException::class)
    fun serializeObject(obj: Any): ByteArray {
        val result = ByteArrayOutputStream()
        // The ObjectOutputStream writes its stream header into result on construction; obj and
        // everything it references must be Serializable or writeObject throws
        // NotSerializableException.
        val oos = ObjectOutputStream(result)
        oos.writeObject(obj)
        return result.toByteArray()
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun deserializeObject(data: ByteArray): Any {
        val result: Any
        val bais = ByteArrayInputStream(data)
        val ois = ObjectInputStream(bais)
        // readObject needs the stored object's classes on the classpath, otherwise
        // ClassNotFoundException propagates; the caller must cast the Any result.
        result = ois.readObject()
        return result
    }

    /**
     * Tries to guess the proper extension for a file with the given MIME type,
     * or defaults to "bin".
     * @param mime The file MIME type
     * @return The extension name.
     */
    @NotNull
    fun fileExtensionForMime(mime: String): String {
        // Matching is exact apart from case, so a type with parameters such as "text/plain;
        // charset=utf-8" falls through to "bin". Both audio/mp4 and video/mp4 map to "mp4".
        if (mime.isEmpty() || mime.equals("*", ignoreCase = true)
                || mime.equals("application/octet-stream", ignoreCase = true)) {
            return "bin"
        } else if (mime.equals("text/plain", ignoreCase = true)) {
            return "txt"
        } else if (mime.equals("text/rtf", ignoreCase = true)) {
            return "rtf"
        } else if (mime.equals("image/x-ms-bmp", ignoreCase = true)) {
            return "bmp"
        } else if (mime.equals("image/gif", ignoreCase = true)) {
            return "gif"
        } else if (mime.equals("image/jpeg", ignoreCase = true)) {
            return "jpg"
        } else if (mime.equals("image/vnd.microsoft.icon", ignoreCase = true)) {
            return "ico"
        } else if (mime.equals("image/jp2", ignoreCase = true)) {
            return "jp2"
        } else if (mime.equals("image/tiff", ignoreCase = true)) {
            return "tiff"
        } else if (mime.equals("image/iff", ignoreCase = true)) {
            return "iff"
        } else if (mime.equals("image/webp", ignoreCase = true)) {
            return "webp"
        } else if (mime.equals("audio/wav", ignoreCase = true)) {
            return "wav"
        } else if (mime.equals("audio/mpeg", ignoreCase = true)) {
            return "mp3"
        } else if (mime.equals("audio/ogg", ignoreCase = true)) {
            return "ogg"
        } else if (mime.equals("audio/mp4", ignoreCase = true)) {
            return "mp4"
        } else if (mime.equals("video/quicktime", ignoreCase = true)) {
            return "mov"
        } else if (mime.equals("video/mp4", ignoreCase = true)) {
            return "mp4"
        } else if (mime.equals("image/psd", ignoreCase = true)) {
            return "psd"
        } else if (mime.equals("application/pdf", ignoreCase = true)) {
            return "pdf"
        }
        return "bin"
    }

    /**
     * @param propertyPath Lorvirix object property chain (Ex.: user|location.address)
     * @return The last property definition or null if it cannot find it
     */
    @Nullable
    @Throws(IllegalArgumentException::class)
    fun findPropertyDefinition(@NotNull propertyPath: String): PropertyDefinition? {
        if (!propertyPath.contains("|")) {
            throw IllegalArgumentException("Invalid path format: $propertyPath")
        }
        // dropLastWhile removes empty trailing parts, so "user|" leaves one part and "a|b|c"
        // leaves three, and both fail the size check. A bare "|" leaves no parts, so parts[0]
        // throws ArrayIndexOutOfBoundsException first.
        val parts = propertyPath.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val objectName = parts[0]
        if (parts.size != 2) {
            throw IllegalArgumentException("Invalid path format: $propertyPath")
        }
        val propertyFullName = parts[1]

        // The SchemaManager is looked up from the Koin root scope on every call rather than held
        // in a field.
        val koin = getKoin().rootScope
        val schemaManager: SchemaManager = koin.get(qualifier = null, parameters = null)

        val objectDefinition = schemaManager.getDefinition(objectName)
            ?: throw IllegalArgumentException("Invalid path: " + propertyPath + ". The root object (" +
                    objectName + ") cannot be found.")
        // Base properties come before custom ones, and the search takes the first case-insensitive
        // name match, so a base property shadows a custom property of the same name. A null
        // baseProperties throws NullPointerException.
        val properties = ArrayList(objectDefinition.baseProperties!!)
        val customPropsList = objectDefinition.customProperties
        if (customPropsList != null) {
            properties.addAll(customPropsList)
        }
        return findPropertyDefinition(propertyFullName, properties)
    }

    private fun findPropertyDefinition(propertyPath: String,
                                       props: List<PropertyDefinition>?): PropertyDefinition? {
        // Walks one dot-separated segment per level and returns the definition matched by the last
        // segment, or null as soon as a segment has no match. Example: "location.address" finds
        // location, moves into its children, then returns address; "location.zip" with no zip
        // child returns null.
        val pathParts = propertyPath.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var lastProperty: PropertyDefinition? = null
        var properties: List<PropertyDefinition>? = props
        for (propId in pathParts) {
            lastProperty = null
            for (property in properties!!) {
                if (propId.equals(property.name, ignoreCase = true)) {
                    lastProperty = property
                    break
                }
            }
            if (lastProperty != null) {
                // Only Document properties move the search into their child properties; under any
                // other property the next segment finds nothing. A Document whose properties are
                // null throws at the next segment.
                properties = if (lastProperty.type === PropertyType.Document) lastProperty.properties else emptyList()
            } else {
                break
            }
        }
        return lastProperty
    }

    /**
     * @param components Route components
     * @return The components joined with "/", led by "/".
     */
    fun routeFromComponents(vararg components: String): String {
        var route = "/"
        var i = 0

        // The counter keeps a slash off the end: ("users", "42") gives "/users/42", and no
        // components give "/".
        for (component in components) {
            route += component
            i++
            if (i < components.size) {
                route += "/"
            }
        }
        return route
    }

    fun mergeJsonObjects(dict1: JsonObject?, dict2: JsonObject?): JsonObject? {
        // When one side is null the other input object itself is returned, not a new object.
        if (dict1 == null && dict2 == null) {
            return null
        } else if (dict1 == null) {
            return dict2
        } else if (dict2 == null) {
            return dict1
        }
        val result = JsonObject()

        for (entry in dict1.entrySet()) {
            result.add(entry.key, entry.value)
        }
        // Entries from dict2 are added after dict1's, so on a shared key dict2's value replaces
        // dict1's.
        for (entry in dict2.entrySet()) {
            result.add(entry.key, entry.value)
        }

        return result
    }

    fun mergeJsonArrays(arr1: JsonArray?, arr2: JsonArray?): JsonArray? {
        // Same null handling as mergeJsonObjects; otherwise the result is arr1's elements followed
        // by arr2's, with duplicates kept.
        if (arr1 == null && arr2 == null) {
            return null
        } else if (arr1 == null) {
            return arr2
        } else if (arr2 == null) {
            return arr1
        }
        val result = JsonArray()
        for (ref1 in arr1) {
            result.add(ref1)
        }
        for (ref2 in arr2) {
            result.add(ref2)
        }
        return result
    }

    fun jsonArrayFromStringList(list: List<String>?): JsonArray? {
        // A null or empty list gives null rather than an empty JsonArray.
        return if (list != null && list.size > 0) {
            val element: JsonElement = gson.toJsonTree(list, List::class.java)
            element.asJsonArray
        } else null
    }


    fun transformToLorvirixApiCompatiblePath(path: String): String {
        // Strips at most one leading slash: "/a/b" becomes "a/b", and a path without one is
        // returned unchanged.
        return getPathWithoutFirstForwardSlash(path)
    }


    fun getAgeFromDateOfBirth(dob: Date?): Int? {
        if (dob != null) {
            val c = Calendar.getInstance()
            c.time = Date()
            // A year counts once the birthday has come: a dob of 2000-06-01 gives 20 on
            // 2021-05-31 and 21 on 2021-06-01. A null dob returns 0, not null.
            val currentYear = c.get(Calendar.YEAR)
            // Encodes month and day as one number so a single comparison orders them;
            // Calendar.MONTH starts at 0, so 31 May is 431 and 1 June is 501.
            val currentDay = c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH)
            c.time = dob
            val yearDob = c.get(Calendar.YEAR)
            return currentYear - yearDob - if (currentDay < c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH)) 1 else 0
        }
        return 0
    }

    /**
     * Recursively check for properties that are files and return them
     * @param instance        The instance that contains the property
     * @param onlyWithUploads Whether to retrieve only file properties with uploads or all file properties.
     * @return The file property or properties if any
     */
    fun getFilePropertiesRecursive(instance: BaseInstance, onlyWithUploads: Boolean): List<FilePropertyInstance>? {
        val props = LinkedList<PropertyInstance>()
        // Base property values are visited before custom ones; a null map is skipped.
        if (instance.baseProperties != null) {
            props.addAll(instance.baseProperties!!.values)
        }
        if (instance.customProperties != null) {
            props.addAll(instance.customProperties!!.values)
        }
        return getFilePropertiesRecursive(props, onlyWithUploads)
    }


    private fun getFilePropertiesRecursive(props: Collection<PropertyInstance>,
                                           onlyWithUploads: Boolean): List<FilePropertyInstance>? {
        // The list is created only when a first match is found, and an empty outcome returns null,
        // so callers must null-check rather than test for emptiness.
        var result: MutableList<FilePropertyInstance>? = null
        var recursive: List<FilePropertyInstance>?
        for (property in props) {
            if (property is FilePropertyInstance) {
                if (onlyWithUploads) {
                    // With onlyWithUploads, a file property counts whenever uploads is non-null;
                    // its contents are not inspected.
                    val value: FilePropertyValue = property.getValue()
                    if (value.uploads != null) {
                        if (result == null) {
                            result = LinkedList()
                        }
                        result!!.add(property)
                    }
                } else {
                    if (result == null) {
                        result = LinkedList()
                    }
                    result!!.add(property)
                }
            } else if (property is DocumentPropertyInstance) {
                // The values of the document's value are searched depth-first, and their matches
                // are appended in order; a null value throws NullPointerException at !!.
                recursive = getFilePropertiesRecursive(property.getValue()!!.values, onlyWithUploads)
                if (recursive != null) {
                    if (result == null) {
                        result = LinkedList()
                    }
                    result!!.addAll(recursive)
                }
            } else if (property is ArrayPropertyInstance) {
                // Array values are searched the same way; property kinds other than file, document
                // and array are ignored.
                recursive = getFilePropertiesRecursive(property.getValue()!!, onlyWithUploads)
                if (recursive != null) {
                    if (result == null) {
                        result = LinkedList()
                    }
                    result!!.addAll(recursive)
                }
            }
        }
        return if (result != null && result!!.size > 0) {
            result
        } else {
            null
        }
    }

    @NotNull
    fun getPathAsFileName(path: String): String {
        var pathAsFileName = path
        // Removes one leading slash, then turns every remaining slash into "_": "/a/b/c" gives
        // "a_b_c" and "//a" gives "_a".
        if (path.startsWith("/")) {
            pathAsFileName = pathAsFileName.substring(1)
        }
        pathAsFileName = pathAsFileName.replace("/", "_")
        return pathAsFileName
    }

}
