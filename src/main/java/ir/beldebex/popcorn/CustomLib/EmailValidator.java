/*
 * isValid checks an email against the platform pattern and returns false for null; convert shifts
 * each digit 0-9 by its offset from the Persian zero, so "2.3" becomes "۲.۳" with other characters
 * kept, and a null text throws.
 */
package ir.beldebex.popcorn.CustomLib;

import android.util.Patterns;

public class EmailValidator {

    public boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Latin digits to Persian ones
    public String convert(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            builder.append(c >= '0' && c <= '9' ? (char) ('۰' + (c - '0')) : c);
        }
        return builder.toString();
    }
}
