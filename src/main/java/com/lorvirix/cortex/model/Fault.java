/*
 * Carries a failure's name, code, message, path, reason and nested subfaults, read-only through
 * getters. It is Serializable, so a Fault can travel as a NotificationCenter notification object.
 */
package com.lorvirix.cortex.model;

import java.io.Serializable;
import java.util.List;

/**
 * A failed request, as the server describes it in a body {"object":"fault","code":...}, or as the
 * client builds it locally (see LocalFault).
 */
public class Fault implements Serializable {

    protected String name;
    protected String code;
    /**
     * Not set by the constructor; it stays null unless a subclass assigns it.
     */
    protected String errCode;
    protected String message;
    protected String path;
    protected String reason;
    protected List<Fault> subfaults;

    public Fault(String name, String code, String message, String path, String reason, List<Fault> subfaults) {
        this.name = name;
        this.code = code;
        this.message = message;
        this.path = path;
        this.reason = reason;
        // The list is kept as given, not copied, so later changes to it show through getSubfaults.
        this.subfaults = subfaults;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    public String getReason() {
        return reason;
    }

    public List<Fault> getSubfaults() {
        return subfaults;
    }
}
