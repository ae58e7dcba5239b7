import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    // Both bounds are inclusive: randomInt(-2, 2) gives one of -2..2.
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // One step of a linear congruential generator.
    public static int advance(int seed) {
        return seed * 1103515245 + 12345;
    }

    // Integer square root of dx * dx + dy * dy.
    public static int distance(int dx, int dy) {
        int square = dx * dx + dy * dy;
        int root = 0;
        while ((root + 1) * (root + 1) <= square) {
            root++;
        }
        return root;
    }
}
