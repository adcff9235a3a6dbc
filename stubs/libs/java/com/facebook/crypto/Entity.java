// Stand-in for Conceal's Entity (Conceal's native code can't load on a JVM): only the members this app calls.
// The entity's name is bound to the cipher text as associated data, as in Conceal.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    final byte[] bytes;

    private Entity(String name) {
        bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    public static Entity create(String name) {
        return new Entity(name);
    }
}
