/*
 * Kinds of consent sections, each tied to the lower-case string it is matched against.
 */
package com.lorvirix.axon.model.step;

public enum ConsentSectionType {
    Overview("overview"), DataGathering("data_gathering"), Privacy("privacy"), DataUse("data_use"),
    TimeCommitment("time_commitment"), StudySurvey("study_survey"), StudyTasks("study_tasks"),
    Withdrawing("withdrawing"), OnlyInDocument("only_in_document"), Custom("custom");

    public final String value;

    ConsentSectionType(String value) {
        this.value = value;
    }

    /**
     * Maps c_document_section; null or unrecognized strings give Custom.
     */
    public static ConsentSectionType getSectionTypeFromString(String type) {
        // Compares each constant's value with equals, so the match is exact and case-sensitive.
        // data_gathering gives DataGathering, but Data_Gathering gives Custom, as does custom
        // itself.
        for (ConsentSectionType sectionType : values()) {
            if (sectionType.value.equals(type)) {
                return sectionType;
            }
        }
        return Custom;
    }
}
