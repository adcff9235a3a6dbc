/*
 * Extends BaseInstance with owner, updater, favorite and the connection list, filled from JSON
 * attributes or merged from another instance. updateWithAttributes reads these keys after the base
 * ones and replaces connections from the embedded "connections" object. synchronizeConnections
 * fetches connections through ListConnectionsCommand and merges them into the current list with
 * addConnections.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.api.commands.connections.ListConnectionsCommand;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.LinkedList;
import java.util.List;

import static org.koin.java.KoinJavaComponent.get;

public class ObjectInstance extends BaseInstance {

  public Reference owner;
  public Reference updater;
  public Boolean favorite;

  public ObjectInstance(JsonObject attributes, @NonNull CortexParser parser) {
    super(attributes, parser);
  }

  /**
   * If the current list is empty, the new connections replace it. Otherwise only connections equal
   * to an existing one take its place at the same index, and others are not added. For example,
   * [A, B, C] merged with [B2, D], where B2 equals B, gives [A, B2, C].
   */
  private void addConnections(List<Connection> newConnections) {
    if (connections.size() == 0) {
      connections = newConnections;
    } else {
      List<Connection> updatedConnections = new LinkedList<>();
      updatedConnections.addAll(connections);
      for (Connection connection : newConnections) {
        if (connections.contains(connection)) {
          int index = updatedConnections.indexOf(connection);
          updatedConnections.remove(connection);
          updatedConnections.add(index, connection);
        }
      }
      connections = updatedConnections;
    }
  }

  public void configureConnectionsWithAttributes(JsonObject attributes, @NonNull CortexParser parser) {
    JsonObject objectConnections = parser.parse(attributes, "connections", JsonObject.class);
    if (objectConnections != null) {
      JsonArray connectionsArray = objectConnections.getAsJsonArray("data");
      // An empty "data" array leaves the current connections in place rather than clearing them.
      if (connectionsArray.size() > 0) {
        List<Connection> connectionList = new LinkedList<>();
        for (JsonElement connectionElement : connectionsArray) {
          JsonObject connectionAttributes = connectionElement.getAsJsonObject();
          connectionList.add(new Connection(connectionAttributes, parser));
        }
        connections = connectionList;
      }
    }
  }

  public Boolean getFavorite() {
    return favorite;
  }

  public Reference getOwner() { return owner; }

  public Reference getUpdater() {
    return updater;
  }

  public void synchronizeConnections(APIParameters parameters, final ObjectFaultCallback<ObjectInstance> callback) {
    // The default parameters carry this instance's object name, and caller parameters are combined
    // with them through APIParameterFactory.
    APIParameters defaultParameters = APIParameterFactory.parametersWithObjects(object.getName());
    final APIParameters finalParameters = parameters != null ?
                                          APIParameterFactory.parametersWithParameters(parameters, defaultParameters) :
                                          defaultParameters;
    ListConnectionsCommand command = get(ListConnectionsCommand.class);
    command.execute(finalParameters, (data,version,fault)-> {
      if (fault != null) {
        if (callback != null) {
          callback.call(null, fault);
        }
      } else if (data != null) {
        addConnections(data);
        if (callback != null) {
          // The callback receives this instance after the merge, not the fetched list.
          callback.call(ObjectInstance.this, null);
        }
      }
    });
  }

  @Override
  public void updateWithAttributes(@NonNull JsonObject attributes, @NonNull CortexParser parser) {
    super.updateWithAttributes(attributes, parser);
    this.owner = parser.parse(attributes, "owner", Reference.class);
    this.updater = parser.parse(attributes, "updater", Reference.class);
    this.favorite = parser.parse(attributes, "favorite", Boolean.class);
    configureConnectionsWithAttributes(attributes, parser);
  }

  public void updateWithObjectInstance(@NonNull ObjectInstance otherObjectInstance) {
    super.updateWithObjectInstance(otherObjectInstance);
    // Each field takes the other instance's value only when that value is non-null, so a null
    // never erases a known value.
    this.owner = otherObjectInstance.owner == null ? this.owner : otherObjectInstance.owner;
    this.updater = otherObjectInstance.updater == null ? this.updater : otherObjectInstance.updater;
    this.favorite = otherObjectInstance.favorite == null ? this.favorite : otherObjectInstance.favorite;
  }

  @Override
  public ObjectDefinition getObject() {
    return (ObjectDefinition) object;
  }
}
