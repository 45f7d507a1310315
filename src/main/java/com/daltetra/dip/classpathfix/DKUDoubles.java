package com.daltetra.dip.classpathfix;

public class DKUDoubles {
    /** The double that the string spells, or null. */
    public static Double tryParse(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
