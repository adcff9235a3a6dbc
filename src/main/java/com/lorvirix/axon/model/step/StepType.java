/*
 * Lists the kinds of step with fixed numeric codes, maps the type strings stored on step instances
 * to those kinds, and checks whether a kind is a real one rather than Unknown.
 */
package com.lorvirix.axon.model.step;

public enum StepType {

    Unknown(-1),
    Boolean(0),
    Completion(1),
    ContinuousScale(2),
    Date(3),
    Email(4),
    Form(5),
    FormSection(6),
    ImageChoice(7),
    IntegerScale(8),
    Instruction(9),
    Location(10),
    Numeric(11),
    Text(12),
    TextChoice(13),
    TextScale(14),
    TimeInterval(15),
    TimeOfDay(16),
    ValuePicker(17),
    ConsentSection(18),
    ConsentReview(19),
    ImageCapture(20),
    Autocomplete(21),
    GoogleFitPermissions(22),
    BarcodeScanner(23),
    WebView(24);

    /**
     * Codes run from -1 for Unknown up to 24 for WebView, in declaration order.
     */
    public int numVal;

    StepType(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Matching is exact and case-sensitive. Several stored names differ from the enum names: for
     * example, "autocomplete_text" gives Autocomplete, "datetime" gives Date, "section" gives
     * FormSection, "document_section" gives ConsentSection and "health_kit_permissions" gives
     * GoogleFitPermissions.
     */
    public static StepType getStepTypeFromString(String type) {

        // Null, like any string not matched below, maps to Unknown.
        if (type == null)
            return Unknown;

        if (type
                .equals("autocomplete_text"))
            return Autocomplete;
        // This chain starts a new if rather than continuing the previous one; since a match
        // returns at once, the result is the same.
        if (type
                .equals("barcode_scanner"))
            return BarcodeScanner;
        else if (type.equals("boolean"))
            return Boolean;
        else if (type.equals("completion"))
            return Completion;
        else if (type
                .equals("continuous_scale"))
            return ContinuousScale;
        else if (type.equals("datetime"))
            return Date;
        else if (type.equals("email"))
            return Email;
        else if (type.equals("form"))
            return Form;
        else if (type.equals("section"))
            return FormSection;
        else if (type
                .equals("image_capture"))
            return ImageCapture;
        else if (type
                .equals("image_choice"))
            return ImageChoice;
        else if (type
                .equals("integer_scale"))
            return IntegerScale;
        else if (type
                .equals("instruction"))
            return Instruction;
        else if (type
                .equals("location"))
            return Location;
        else if (type
                .equals("numeric"))
            return Numeric;
        else if (type.equals("text"))
            return Text;
        else if (type
                .equals("text_choice"))
            return TextChoice;
        else if (type
                .equals("text_scale"))
            return TextScale;
        else if (type
                .equals("time_interval"))
            return TimeInterval;
        else if (type
                .equals("time_of_day"))
            return TimeOfDay;
        else if (type
                .equals("value_picker"))
            return ValuePicker;
        else if (type
                .equals("document_section"))
            return ConsentSection;
        else if (type
                .equals("consent_review"))
            return ConsentReview;
        else if (type
                .equals("health_kit_permissions"))
            return GoogleFitPermissions;
        else if (type
                .equals("web_view"))
            return WebView;
        else
            return Unknown;
    }

    public static boolean isValid(StepType type) {
        // Accepts codes above Unknown's -1 and up to WebView's 24, so Boolean, with code 0, is
        // valid and Unknown is not.
        return type.getNumVal() > StepType.Unknown.getNumVal() && type.getNumVal() <= StepType.WebView.getNumVal();
    }

    public int getNumVal() {
        return this.numVal;
    }
}
