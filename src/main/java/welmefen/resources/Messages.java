/*
 * Looks texts up in one resource bundle loaded when the class initializes; a missing bundle fails
 * at that point, while a missing key returns the key itself.
 */
package welmefen.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The user interface's texts: a key stands for itself unless the bundle holds another text for it. */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("welmefen.resources.messages");

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
