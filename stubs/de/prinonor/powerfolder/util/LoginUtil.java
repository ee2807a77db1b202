// Stand-in for the host program's login helpers: password (de)obfuscation for config values, username label, policy.
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class LoginUtil {

    private LoginUtil() {
    }

    /**
     * @return the password as config text (Base64 of its UTF-8 bytes). Not encryption.
     */
    public static String obfuscate(char[] password) {
        if (password == null) {
            return null;
        }
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] raw = new byte[bytes.remaining()];
        bytes.get(raw);
        String result = java.util.Base64.getEncoder().encodeToString(raw);
        Arrays.fill(raw, (byte) 0);
        return result;
    }

    /**
     * @return the password of an obfuscate result, or null for a blank or malformed value.
     */
    public static char[] deobfuscate(String obfuscated) {
        if (StringUtils.isBlank(obfuscated)) {
            return null;
        }
        try {
            byte[] raw = java.util.Base64.getDecoder().decode(obfuscated.trim());
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(raw));
            char[] result = new char[chars.remaining()];
            chars.get(result);
            Arrays.fill(raw, (byte) 0);
            return result;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getUsernameLabel(Controller controller) {
        return Translation.get("general.username");
    }

    /**
     * @return true if the password has at least 8 characters from at least 3 of the classes
     *         lower case, upper case, digit and other.
     */
    public static boolean satisfiesUnixPolicy(String password) {
        if (password == null || password.length() < 8) {
            return false;
        }
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        int classes = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return classes >= 3;
    }

    public static void clear(char[] password) {
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }
}
