/*
 * Builds log tags by adding a fixed prefix to a tag or to a class's simple name.
 */
package in.ubee.private_;

public final class LogTags {

    public static String prefixed(String tag) {
        return "AcmeAds:" + tag;
    }

    public static String forClass(Class<?> clazz) {
        return "AcmeAds:" + clazz.getSimpleName();
    }

}
