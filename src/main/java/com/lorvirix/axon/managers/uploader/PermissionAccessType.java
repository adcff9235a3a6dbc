/*
 * Two permission access kinds, each with a key string that toString returns instead of the
 * constant name.
 */
package com.lorvirix.axon.managers.uploader;

public enum PermissionAccessType {
    READ("read_type"),
    WRITE("write_type");

    public final String name;

    PermissionAccessType(String s) {
        name = s;
    }

    @Override
    public String toString(){
        return this.name;
    }
}
