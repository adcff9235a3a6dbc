package com.lorvirix.axon.model.study;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ReferencePropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * base object for all studies
 */
public class Study extends AxonObject {

    /**
     * a cached instance of the tasks.
     */
    @VisibleForTesting
    public List<Reference> tasks;

    /**
     * a cached instance of the status objects.
     */
    @VisibleForTesting
    public List<Status> statusList;

    public Study(@NonNull ObjectInstance instance) {
        super(instance);
    }
    public String getCode() {
        return instance.stringValueWithPropertyName("c_code");
    }
    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }
    public Date getEndDate() {
        return instance.dateValueWithPropertyName("c_end_date");
    }
    public String getField() {
        return instance.stringValueWithPropertyName("c_field");
    }

    public List<DocumentPropertyInstance> getInformationSections() {
        // The cast is unchecked, so a property holding other element types fails only where an
        // element is later read.
        return (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_information");
    }

    public Map<String, Map<String, String>> getLocalizedErrorMap(){
        return instance.mapOfMapValueForPropertyWithName("c_localized_faults");
    }

    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    public List<DocumentPropertyInstance> getResourceSections() {
        return (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_resources");
    }

    public Date getStartDate() {
        return instance.dateValueWithPropertyName("c_start_date");
    }

    /**
     * Iterates over the list of status values from the study object and creates an
     * array of status objects.
     * <p>
     * List items that have an empty string or null values, or have null objects instead of a
     * proper instance of status, will be ignored and not included in the returned list.
     *
     * @return an array of status objects that can be tied to a user.
     */
    @Nullable
    public List<Status> getStatusList() {
        // Only a non-empty result is cached, so when no entry survives filtering, null is returned
        // and the property is read again on the next call.
        if (statusList != null) {
            return statusList;
        } else {
            List<Status> tempList = new ArrayList<>();
            List<DocumentPropertyInstance> statusListContent =
                    (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_subject_status_list");
            // A missing or empty "c_subject_status_list" gives null, not an empty list.
            if(statusListContent == null || statusListContent.isEmpty()){
                return null;
            }

            // Construct the list by casting each entry and then pulling out the properties, checking for
            // nulls or emptys along the way.
            String value;
            String description;
            for (DocumentPropertyInstance property : statusListContent) {
                Map<String, PropertyInstance> values = property.getValue();
                // Both casts assume the entries are string properties, and any other property type
                // throws ClassCastException here.
                final StringPropertyInstance valueInstance = (StringPropertyInstance) values.get("c_status_value");
                final StringPropertyInstance descriptionInstance = (StringPropertyInstance) values.get("c_status_description");

                // Entries lacking either key are skipped, not rejected, so one bad entry does not
                // drop the whole list.
                if(descriptionInstance == null || valueInstance == null) {
                    continue;
                }

                value = valueInstance.getValue();
                description = descriptionInstance.getValue();

                // if either are null or empty, don't add it to the list.
                if (value == null || value.isEmpty() ||
                        description == null || description.isEmpty()) {
                    continue;
                }

                tempList.add(new Status(value, description));
            }

            if (!tempList.isEmpty()) {
                // The cache gets its own copy, apart from the working list.
                statusList = new ArrayList<>(tempList);
                return statusList;
            }
        }
        return null;
    }

    @Nullable
    public List<String> getSupportedLocales() {
        return instance.arrayValueForPropertyWithName("c_supported_locales");
    }

    /**
     *
     * @return the cached list of task references, or null if the study has none.
     */
    public List<Reference> getTasks() {
        // The cache is set only when "c_tasks" has entries; otherwise tasks stays null and the
        // property is read again on every call.
        if (tasks == null) {
            List<ReferencePropertyInstance> taskInstance =
                    (List<ReferencePropertyInstance>) instance.valueForPropertyWithName("c_tasks");
            if (taskInstance != null && taskInstance.size() > 0) {
                // Entries are appended in property order, so the cached list keeps the order of
                // "c_tasks".
                tasks = new LinkedList<>();
                Reference taskReference;
                for(ReferencePropertyInstance registeredTask : taskInstance){
                    taskReference = registeredTask.getValue();
                    tasks.add(taskReference);
                }
            }
        }
        return tasks;
    }

    public boolean requiresInvite() {
        return instance.booleanValueWithPropertyName("c_requires_invite");
    }
}
