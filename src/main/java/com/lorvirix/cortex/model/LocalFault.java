package com.lorvirix.cortex.model;

import com.lorvirix.cortex.localnotifications.NotificationCenter;

import java.util.LinkedList;
import java.util.List;

/**
 A Fault is exactly what it sounds like, a failed request.

 Localfaults are also descendents of the Cortex Fault object.
 They describe errors raised locally rather than faults returned by Cortex.
 */
@Deprecated
public class LocalFault extends Fault {

    /**
     * The fields are assigned again after super, so they hold these arguments whatever the Fault
     * constructor does, and the fault argument becomes name. The subfaults list is kept by
     * reference.
     */
    public LocalFault(String fault, String code, String message, String path, String reason, List<Fault> subfaults) {
        super(fault, code, message, path, reason, subfaults);
        this.name = fault;
        this.code = code;
        this.message = message;
        this.path = path;
        this.reason = reason;
        this.subfaults = subfaults;
    }

    /**
     * Known statuses get a short name. For example, 404 gives code "404" and message "NotFound",
     * and any other status gets "HTTP error".
     */
    public static LocalFault HTTPFault(int statusCode){
        String message;
        switch (statusCode) {
            case 400:
                message = "BadRequest";
                break;
            case 401:
                message = "Unauthorized";
                break;
            case 403:
                message = "Forbidden";
                break;
            case 404:
                message = "NotFound";
                break;
            case 500:
                message = "InternalServerError";
                break;
            case 501:
                message = "NotImplemented";
                break;
            case 502:
                message = "BadGateway";
                break;
            case 503:
                message = "ServiceUnavailable";
                break;
            case 504:
                message = "GatewayTimeout";
                break;
            default:
                message = "HTTP error";
                break;
        }
        return new LocalFault("HTTP", String.valueOf(statusCode), message, null, null, null);
    }

    public static LocalFault cantParseErrorOrFault(String tag) {
        return createLocalFault("kLocalFaultCodeCantParseErrorOrFault",
                "Can't parse data into NSError nor MDFault objects.", tag);
    }

    public static LocalFault cantParseErrorOrFaultWithMessage(String message, String tag) {
        return createLocalFault("kLocalFaultCodeCantParseErrorOrFault", message, tag);
    }

    /**
     * The tag is stored in the path field, not in the name.
     */
    public static LocalFault createLocalFault(String faultCode, String description, String tag) {
        return new LocalFault("", faultCode, description, tag, null, null);
    }

    public static LocalFault failureFlowNoFault(String tag) {
        return createLocalFault("kLocalFaultCodeUnhandledError","Failure flow path callback with no MDFault object from server.", tag);
    }

    public static LocalFault invalidParameter(String tag) {
        return createLocalFault("kLocalFaultCodeIllegalParameter", "Invalid parameter. It's either nil or not set properly.", tag);
    }

    /**
     * Adds a subfault, creating the list if needed.

     @param f the Fault to add to the list of subfaults
     */
    public void addSubfault(Fault f) {
        // The list is created on first use. When a list came in through the constructor, f is
        // appended to that caller's list.
        if (this.subfaults == null) {
            this.subfaults = new LinkedList<>();
        }
        this.subfaults.add(f);
    }

    /**
     * @return the errCode if set, otherwise the code.
     */
    @Override
    public String getErrCode(){
        // An empty errCode counts as unset. For example, HTTPFault(404) with no errCode returns
        // "404".
        return (errCode != null && !errCode.isEmpty()) ? errCode : code;
    }
    /** Function for posting this local fault to the rest of the app */
    public void notifyFault(){
        // Observers registered for this notification name receive this fault as the payload.
        NotificationCenter.defaultCenter().postNotification("kMDNotificationLocalFaultNotification", this);
    }
}
