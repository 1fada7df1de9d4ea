/*
 * Produces random strings of a requested length drawn from the 62 ASCII letters and digits, using
 * a shared SecureRandom.
 */
package ibc.mobile.sport.utils;

import java.security.SecureRandom;

/**
 * Cadenas aleatorias de letras y números.
 */
public class RandomString {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getAlphaNumericString(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // Each character is picked uniformly from the 62 symbols. n = 0 returns "", and a
            // negative n makes the StringBuilder constructor throw.
            sb.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        }
        return sb.toString();
    }
}
