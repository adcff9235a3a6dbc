// Stand-in for Google Fit's Value (play-services-fitness is not served): only the members this app calls,
// plus setInt/setString for whoever fills the in-memory Fit history.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private Object value;

    Value(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public String asString() {
        return (String) value;
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public void setFloat(float value) {
        this.value = value;
    }

    public void setInt(int value) {
        this.value = value;
    }

    public void setString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
