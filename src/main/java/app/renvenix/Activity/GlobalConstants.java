/*
 * Preference key for the chosen language and the stored values that Activity.initLanguage compares
 * against.
 */
package app.renvenix.Activity;

public class GlobalConstants {
    public static final String LANGUAGE="language";
    public static  String System = "System";
    public static  String Simplified="simplified";
    public static  String Traditional="traditional";
    public static  String English="english";
    public static  String Russian="Russian";
}
