package android.support.v4.media;

/**
 * String helper that the requests use to build their URLs.
 */
public class d_2 {

    /**
     * Returns first followed by second.
     */
    public static String h(String first, String second) {
        return first + second;
    }
}
