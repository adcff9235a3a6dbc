/*
 * Models a user account built from a JSON payload. The constructor hands the payload to
 * updateWithAttributes, which reads names, roles, date of birth, provider profile, contact
 * details, access level, image and flags through the CortexParser. After a server sync,
 * updateWithObjectInstance merges the non-null fields of the returned Account into this one. Role,
 * connection and invite checks read the shared SessionInfo from the Koin container, together with
 * the inherited connections list.
 */
package com.lorvirix.cortex.model.contextobjects;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock;
import com.lorvirix.cortex.callbacks.DataWithSourceOrFaultCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.AccountRole;
import com.lorvirix.cortex.model.AccountState;
import com.lorvirix.cortex.model.ConnectionState;
import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.Gender;
import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

public class Account extends ObjectInstance {

    /**
     * The provider's state is kept in state, which is read from profile.provider; the top-level
     * "state" key goes to accountState instead.
     */
    public String firstName, lastName,email, mobile, affiliation, npi, state, licenseState, licenseNumber, specialty, dob, locale;
    public Gender gender;
    public List<ObjectId> roles;
    public Boolean activationRequired, locked;
    public ACLLevel connectionAccess;
    public FilePropertyValue image;
    public AccountState accountState;
    public JsonObject preferences;


    /**
     * Fields are filled only after the superclass constructor has finished, by running the same
     * update path used for later refreshes.
     */
    public Account(JsonObject object, CortexParser parser) {
        super(object, parser);
        updateWithAttributes(object, parser);
    }

    /**
     * Identity rests on Id alone, so two instances with different field values but the same Id are
     * equal; hashCode below matches this, and Id must be non-null.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof Account)) return false;
        Account otherAccount = (Account) other;
        return this.Id.equals(otherAccount.Id);
    }


    /**
     * Joins the parts with one space only when both exist: "Ada"/"Lovelace" gives "Ada Lovelace",
     * null/"Lovelace" gives "Lovelace" with no leading space, and null/null gives "".
     */
    public String fullName() {
        String fullName = "";

        if (firstName != null) {
            fullName += firstName;
        }

        if (lastName != null) {
            if (fullName.length() > 0) {
                fullName += " ";
            }

            fullName += lastName;
        }

        return fullName;
    }

    public AccountState getAccountState() {
        return accountState;
    }

    /**
     * A flag missing from every payload seen so far is reported as false rather than null.
     */
    public Boolean getActivationRequired() {
        return activationRequired != null ? activationRequired : false;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public ACLLevel getConnectionAccess() {
        return connectionAccess;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Gender getGender() {
        return gender;
    }

    public FilePropertyValue getImage() {
        return image;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public String getLocale() {
        return locale;
    }

    public Boolean getLocked() {
        return locked != null ? locked : false;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNpi() {
        return npi;
    }

    /**
     * The null case returns before the Koin lookup; otherwise the value goes through the Gson
     * instance registered under the name "gson".
     */
    public JsonObject getPreferences() {
        if (preferences == null) {
            return null;
        }

        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));

        return gson.toJsonTree(preferences, JsonObject.class).getAsJsonObject();
    }

    public List<ObjectId> getRoles() {
        // Returns a read-only view of roles, which must be non-null and is set only once a payload
        // has carried a roles array.
        return Collections.unmodifiableList(roles);
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns true of the Account belongs to the Org Role identified by roleName
     *
     * @param roleName Non null Org role name
     * @return true if account contains role indicated by roleName or false otherwise
     */
    public boolean hasAccountRole(@NonNull String roleName) {
        // The role name is resolved to an id in the session's current org. The result is false
        // when there is no org, the org has no such role, or this account has no roles.
        final Org currentOrg = KoinJavaComponent.get(SessionInfo.class).getCurrentOrg();

        if (currentOrg != null) {
            final AccountRole accountRole = currentOrg.getAccountRole(roleName);

            if (accountRole != null && roles != null) {
                for (final ObjectId roleId : roles) {
                    if (roleId.equals(accountRole.getId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Id.hashCode();
    }

    /**
     * Returns true if account is connected with contact.
     *
     * @param id non null {@link ObjectId}
     * @return true if connected or false otherwise
     */
    public boolean isConnectedWith(@NonNull ObjectId id) {
        // The @NonNull annotation is not enforced at run time, so a null id is still handled here.
        if (id == null) {
            return false;
        }

        SessionInfo sessionInfo = KoinJavaComponent.get(SessionInfo.class);
        BaseInstance myAccount = sessionInfo.getCurrentUser();

        // An id equal to the signed-in user's id counts as connected whatever this account's own
        // connections hold.
        if ((myAccount != null) && id.equals(myAccount.getId())) {
            return true;
        }

        // Otherwise the id is matched against the context id of each inherited connection.
        for (Connection connection : this.connections) {
            if (connection.getContext().getId().equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true id account sent invite to targetId.
     *
     * @param targetId a non null {@link ObjectId} representing the target id
     * @return true if the account sent an invite to targetId
     */
    public boolean sentInviteTo(@NonNull ObjectId targetId) {
        if (targetId == null) {
            return false;
        }

        // Only Pending connections count as sent invites, and a connection whose target gives no
        // id is skipped.
        for (Connection connection : this.connections) {
            if (connection.getState() == ConnectionState.Pending) {
                ObjectId id = connection.getTarget().targetedId();
                if ((id != null) && id.equals(targetId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void synchronizeObjectWithParameters(APIParameters parameters, ObjectFaultCallback<Account> callback) {
        // The wrapper merges a successful, non-null result into this instance before calling back.
        // The callback gets the fetched instance cast to Account, not this one, along with any
        // fault unchanged; a null callback skips only the notification.
        super.synchronizeObject(parameters, new ObjectFaultCallback<ObjectInstance>() {
            @Override
            public void call(ObjectInstance accounts, Fault fault) {

                if (fault == null) {

                    if (accounts != null) {
                        updateWithObjectInstance(accounts);
                    }
                }
                if (callback != null) {
                    callback.call((Account) accounts, fault);
                }
            }
        });
    }

    public void thumbnailWithCallback(@NonNull final BitmapCallbackBlock callback) {
        // With no callback there is no one to notify, so no image work starts.
        if (callback == null) return ;

        // A missing image or a missing "content" facet is not a fault: the callback gets a null
        // bitmap, DataSource.None and a null fault.
        if (image == null) {
            callback.call(null, DataSource.None, null);
            return;
        }

        Facet content = image.getFacet("content");

        if (content != null) {
            content.getImageWithCallback(new DataWithSourceOrFaultCallback<Bitmap>() {
                @Override
                public void call(Bitmap obj, DataSource src, Fault fault) {
                    callback.call(obj, src, fault);
                }
            });
        } else {
            callback.call(null, DataSource.None, null);
        }
    }

    @Override
    public void updateWithAttributes(@NonNull JsonObject object, CortexParser parser) {

        // Superclass attributes are applied first, then the fields below. The payload must contain
        // a "name" object, because getAsJsonObject is called on its value without a check.
        super.updateWithAttributes(object, parser);

        //name
        JsonObject name = object.get("name").getAsJsonObject();
        firstName = parser.parse(name, "first", String.class);
        lastName = parser.parse(name, "last", String.class);

        gender = Gender.genderFromString(parser.parse(object, "gender", String.class));
        preferences = parser.parse(object, "preferences", JsonObject.class);

        //roles
        JsonArray json_roles = parser.parse(object, "roles", JsonArray.class);
        // The role list is replaced only when the payload carries a roles array, so a payload
        // without one keeps the earlier list. Each element is read as a string id.
        if (json_roles != null) {
            List<ObjectId> roles = new LinkedList<>();
            for (JsonElement e : json_roles) {
                String role = e.getAsString();
                roles.add(new ObjectId(role));
            }
            this.roles = roles;
        }

        //dob
        String dob = parser.parse(object, "dob", String.class);
        // The date is normalized by parsing it and formatting it again in one format. That format
        // is chosen by the schema's dob property: YYYY_MM_DD when it is date-only, Long otherwise.
        // On a ParseException the stack trace is printed and the earlier dob stays in place.
        if (dob != null) {
            DateParseFormat format;
            if (this.getObject().propertyWithName("dob", this.subclassType).getDateOnly()) {
                format = DateParseFormat.YYYY_MM_DD;
            } else {
                format = DateParseFormat.Long;
            }
            try {
                String date_str = parser.stringFromDate(parser.dateFromString(dob, format), format);
                this.dob = date_str;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // provider
        JsonObject profile = parser.parse(object, "profile", JsonObject.class);
        // Provider details sit under profile.provider, and license details one level deeper under
        // provider.license; each level is read only if present.
        if (profile != null) {
            JsonObject provider = profile.getAsJsonObject("provider");
            if (provider != null) {
                specialty = parser.parse(provider, "specialty", String.class);
                npi = parser.parse(provider, "npi", String.class);
                affiliation = parser.parse(provider, "affiliation", String.class);
                state = parser.parse(provider, "state", String.class);
                JsonObject license = parser.parse(provider, "license", JsonObject.class);
                if (license != null) {
                    licenseState = parser.parse(license, "state", String.class);
                    licenseNumber = parser.parse(license, "number", String.class);
                }
            }
        }
        // These fields take the parser result directly, unlike the null-guarded fields around
        // them, which keep their earlier value when nothing is found.
        email = parser.parse(object, "email", String.class);
        mobile = parser.parse(object, "mobile", String.class);

        activationRequired = parser.parse(object, "activationRequired", Boolean.class);

        Integer connectionAccessInt = parser.parse(object, "connectionAccess", Integer.class);
        // The numeric access level from the payload is mapped to an ACLLevel; without one the
        // earlier level is kept.
        if (connectionAccessInt != null) {
            connectionAccess = ACLLevel.getAclLevel(connectionAccessInt);
        }
        JsonObject image = parser.parse(object, "image", JsonObject.class);
        if (image != null) {
            // The image object is turned into a FilePropertyValue through Gson's type adapter,
            // using the container's named "gson" instance.
            Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
            this.image = gson.getAdapter(FilePropertyValue.class).fromJsonTree(image);
        }

        String accountState = parser.parse(object, "state", String.class);
        // The top-level "state" key holds the account state; the provider's state was read earlier
        // from profile.provider into a separate field.
        if (accountState != null) {
            this.accountState = AccountState.accountStateFromString(accountState);
        }

        locale = parser.parse(object, "locale", String.class);

        locked = parser.parse(object, "locked", Boolean.class);
    }

    @Override
    public void updateWithObjectInstance(@NonNull ObjectInstance object) {
        // The argument must be an Account, or the cast below throws ClassCastException. Each field
        // takes the incoming value unless that value is null, so a merge can fill or replace a
        // field but never clear it. For example, an incoming email of null leaves the current
        // email unchanged.
        super.updateWithObjectInstance(object);
        Account account = (Account) object;
        firstName = account.firstName != null ? account.firstName : this.firstName;
        lastName = account.lastName != null ? account.lastName : this.lastName;
        gender = account.gender != null ? account.gender : this.gender;
        email = account.email != null ? account.email : this.email;
        mobile = account.mobile != null ? account.mobile : this.mobile;
        // The incoming list reference is taken as is, so both instances then share one roles list.
        roles = account.roles != null ? account.roles : this.roles;
        activationRequired = account.activationRequired != null ? account.activationRequired : this.activationRequired;
        connectionAccess = account.connectionAccess != null ? account.connectionAccess : this.connectionAccess;
        image = account.image != null ? account.image : this.image;
        affiliation = account.affiliation != null ? account.affiliation : this.affiliation;
        npi = account.npi != null ? account.npi : this.npi;
        state = account.state != null ? account.state : this.state;
        licenseState = account.licenseState != null ? account.licenseState : this.licenseState;
        licenseNumber = account.licenseNumber != null ? account.licenseNumber : this.licenseNumber;
        specialty = account.specialty != null ? account.specialty : this.specialty;
        dob = account.dob != null ? account.dob : this.dob;
        preferences = account.preferences != null ? account.preferences : this.preferences;
        accountState = account.accountState != null ? account.accountState : this.accountState;
        locale = account.locale != null ? account.locale : this.locale;
        locked = account.locked != null ? account.locked : this.locked;
    }
}
