// Stand-in of the host platform: localized texts; gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
