/*
 * Represents an organization: an ObjectInstance with branding, locale, roles, apps and
 * configuration read from JSON attributes. updateWithAttributes overwrites these after the parent
 * fields. updateWithObjectInstance merges a fetched Org by keeping existing values wherever the
 * new ones are null, and synchronizeObjectWithParameters applies that merge after a refresh. Two
 * Org objects are equal, and hash alike, when their Id values match.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.AccountRole;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Org extends ObjectInstance {

  public String name;
  public String bundleVersion;
  public String schemasETag;
  public String locale;
  public String code;
  public FilePropertyValue logo;
  public Facet favicon;
  public List<AccountRole> roles;
  public JsonArray apps;
  public JsonObject configuration;
  public JsonObject registration;
  public JsonObject security;
  public String state;
  public String website;

  public Org(JsonObject attributes, @NonNull CortexParser parser) {
    super(attributes, parser);
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (!(other instanceof Org)) {
      return false;
    }
    Org otherOrg = (Org) other;
    // Identity rests only on Id, so two snapshots of the same org compare equal even when their
    // other fields differ.
    return this.Id.equals(otherOrg.Id);
  }

  /**
   * Searches roles in order for a matching id. A null id returns null at once, and no match also
   * returns null.
   */
  public AccountRole getAccountRole(ObjectId id) {
    if (id == null) {
      return null;
    }
    for (AccountRole role : roles) {
      if (role.getId().equals(id)) {
        return role;
      }
    }
    return null;
  }

  public JsonArray getApps() {
    return apps;
  }

  public String getBundleVersion() {
    return bundleVersion;
  }

  public String getCode() {
    return code;
  }

  public JsonObject getConfiguration() {
    return configuration;
  }

  public Facet getFavicon() { return favicon; }

  public String getLocale() {
    return locale;
  }

  public FilePropertyValue getLogo() {
    return logo;
  }

  public String getName() {
    return name;
  }

  public JsonObject getRegistration() {
    return registration;
  }

  public List<AccountRole> getRoles() {
    if (roles == null){
      return null;
    } else {
      return Collections.unmodifiableList(this.roles);
    }
  }

  public String getSchemasETag() {
    return schemasETag;
  }

  public JsonObject getSecurity() {
    return security;
  }

  public String getState() {
    return state;
  }

  public String getWebsite() {
    return website;
  }

  @Override
  public int hashCode() {
    return Id.hashCode();
  }

  public void synchronizeObjectWithParameters(APIParameters parameters, final ObjectFaultCallback<Org> callback) {
    // On success the fetched instance is merged into this one. The callback still receives the
    // fetched instance cast to Org, and the fault is passed through unchanged.
    super.synchronizeObject(parameters, new ObjectFaultCallback<ObjectInstance>(){
      @Override
      public void call(ObjectInstance data, Fault fault) {
        if (fault == null && data != null) {
          updateWithObjectInstance(data);
        }
        if (callback != null) {
          callback.call((Org)data, fault);
        }
      }
    });
  }

  @Override
  public void updateWithAttributes(@NonNull JsonObject attributes, @NonNull CortexParser parser) {
    super.updateWithAttributes(attributes, parser);
    this.name = parser.parse(attributes, "name", String.class);
    this.bundleVersion = parser.parse(attributes, "bundleVersion", String.class);
    this.schemasETag = parser.parse(attributes, "schemasETag", String.class);
    this.locale = parser.parse(attributes, "locale", String.class);
    this.code = parser.parse(attributes, "code", String.class);
    this.logo = parser.parse(attributes, "logo", FilePropertyValue.class);
    // favicon is parsed as a Facet directly from the attributes.
    this.favicon = parser.parse(attributes, "favicon", Facet.class);
    JsonArray rolesArray = parser.parse(attributes, "roles", JsonArray.class);
    // Roles are replaced only when a "roles" array is present, so an absent key keeps the previous
    // list. Every other field here is overwritten, even with null.
    if (rolesArray != null) {
      List<AccountRole> rolesList = new LinkedList<>();
      for (JsonElement roleElement : rolesArray) {
        JsonObject roleAttributes = roleElement.getAsJsonObject();
        AccountRole role = new AccountRole(roleAttributes, parser);
        rolesList.add(role);
      }
      this.roles = rolesList;
    }
    this.apps = parser.parse(attributes, "apps", JsonArray.class);
    this.configuration = parser.parse(attributes, "configuration", JsonObject.class);
    this.registration = parser.parse(attributes, "registration", JsonObject.class);
    this.security = parser.parse(attributes, "security", JsonObject.class);
    this.state = parser.parse(attributes, "state", String.class);
    this.website = parser.parse(attributes, "website", String.class);
  }

  @Override
  public void updateWithObjectInstance(@NonNull ObjectInstance otherObjectInstance) {
    super.updateWithObjectInstance(otherObjectInstance);
    // The cast requires the other instance to be an Org; anything else throws ClassCastException.
    Org otherOrg = (Org) otherObjectInstance;
    // object and access are merged here as well, keeping the existing values when the fetched ones
    // are null.
    this.object = otherOrg.object == null ? this.object : otherOrg.object;
    this.access = otherOrg.access == null ? this.access : otherOrg.access;
    this.name = otherOrg.name == null ? this.name : otherOrg.name;
    this.bundleVersion = otherOrg.bundleVersion == null ? this.bundleVersion : otherOrg.bundleVersion;
    this.schemasETag = otherOrg.schemasETag == null ? this.schemasETag : otherOrg.schemasETag;
    this.locale = otherOrg.locale == null ? this.locale : otherOrg.locale;
    this.code = otherOrg.code == null ? this.code : otherOrg.code;
    this.logo = otherOrg.logo == null ? this.logo : otherOrg.logo;
    this.favicon = otherOrg.favicon == null ? this.favicon : otherOrg.favicon;
    this.roles = otherOrg.roles == null ? this.roles : otherOrg.roles;
    this.apps = otherOrg.apps == null ? this.apps : otherOrg.apps;
    this.configuration = otherOrg.configuration == null ? this.configuration : otherOrg.configuration;
    this.registration = otherOrg.registration == null ? this.registration : otherOrg.registration;
    this.security = otherOrg.security == null ? this.security : otherOrg.security;
    this.state = otherOrg.state == null ? this.state : otherOrg.state;
    this.website = otherOrg.website == null ? this.website : otherOrg.website;
  }

  /**
   * Compares role names ignoring case and returns the first match, or null if none matches.
   */
  public AccountRole getAccountRole(String name) {
    for (AccountRole role : roles) {
      if (role.getName().equalsIgnoreCase(name)) {
        return role;
      }
    }
    return null;
  }
}
