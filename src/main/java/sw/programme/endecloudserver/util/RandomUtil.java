package sw.programme.endecloudserver.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Static helpers for random numbers and file-name-safe random strings.
 */
public class RandomUtil {

    private static final String CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private RandomUtil() {
    }

    /**
     * Get a random number between min and max, both inclusive.
     *
     * @param min
     * @param max
     * @return random number
     */
    public static int getRandomNumber(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * Get a random string of letters and digits.
     *
     * @param length
     * @return random string
     */
    public static String getRandomString(int length) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
