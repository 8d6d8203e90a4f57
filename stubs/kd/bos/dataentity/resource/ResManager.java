/*
 * Stand-in for the platform's resource manager (kd.bos.dataentity.resource.ResManager): a localized
 * string is its default text, as the project writes it, with the arguments filled in where given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String defaultText, String resourceId, String project, Object... args) {
        return args != null && args.length > 0 ? String.format(defaultText, args) : defaultText;
    }
}
