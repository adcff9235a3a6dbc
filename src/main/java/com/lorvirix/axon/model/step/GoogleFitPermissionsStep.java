/*
 * Turns the "c_google_fit_permissions" list of a step into MDPermission objects, one for each
 * entry, and reports no response type of its own.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.GoogleFit.MDPermission;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleFitPermissionsStep extends QuestionStep {

    public GoogleFitPermissionsStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public ArrayList getPermissions() {
        ArrayList permissions = new ArrayList<>();

        for (PropertyInstance object : getQuantityTypes()) {
            // Each entry's value is a map from property name to PropertyInstance; all six keys
            // below must be present, because getValue is called directly on each one.
            Map map = (Map) object.getValue();
            PropertyInstance _id = (PropertyInstance) map.get("_id");
            PropertyInstance c_type = (PropertyInstance) map.get("c_type");
            PropertyInstance c_sub_type = (PropertyInstance) map.get("c_sub_type");
            PropertyInstance c_read_write_type = (PropertyInstance) map.get("c_read_write_type");
            PropertyInstance c_order = (PropertyInstance) map.get("c_order");
            PropertyInstance c_include_historical = (PropertyInstance) map.get("c_include_historical");

            // Arguments follow the constructor's order: id, type, sub type, read/write type,
            // order, and the c_include_historical flag, with the last three cast to Number, Number
            // and Boolean.
            permissions.add(new MDPermission(
                    (String) _id.getValue(),
                    (String) c_type.getValue(),
                    (String) c_sub_type.getValue(),
                    (Number) c_read_write_type.getValue(),
                    (Number) c_order.getValue(),
                    (Boolean) c_include_historical.getValue()));
        }

        return permissions;
    }

    public List<PropertyInstance> getQuantityTypes() {
        return (List<PropertyInstance>) instance.valueForPropertyWithName("c_google_fit_permissions");
    }

    @Override
    public String getResponseType() {
        return "";
    }
}
