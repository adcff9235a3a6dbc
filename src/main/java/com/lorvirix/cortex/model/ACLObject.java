package com.lorvirix.cortex.model;

public class ACLObject {

    /**
     * @return the level for an "access" number read from JSON; null when it is absent.
     */
    public static ACLLevel aclLevelFromNumber(Integer number) {
        return number == null ? null : ACLLevel.getAclLevel(number);
    }
}
