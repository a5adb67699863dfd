// Stand-in for the platform's resource manager (kd.bos.dataentity.resource): texts are not translated.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns {@code text} itself: the stand-in has no translations, so {@code key} and
     * {@code module} are not looked up. With {@code args}, the text is a {@link String#format}
     * pattern filled with them; with none it is returned unchanged, so "%s" templates that
     * callers format themselves survive.
     */
    public static String loadKDString(String text, String key, String module, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
