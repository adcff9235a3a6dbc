package com.lorvirix.axon.response;

/**
 * The server's verdict on a password's strength (routes/password_strength).
 */
public class PasswordResponse {
    public boolean isValid;
    public Feedback feedback;

    public static class Feedback {
        public String warning;
        public String[] suggestions;
    }
}
