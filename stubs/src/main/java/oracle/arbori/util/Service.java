// Stand-in for the host's utility service: two ints packed in one long.
package oracle.arbori.util;

public class Service {
    public static long lPair(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    public static int lX(long pair) {
        return (int) (pair >>> 32);
    }

    public static int lY(long pair) {
        return (int) pair;
    }
}
