package util;

/**
 * Enum constants kept as plain ints: constant number i (1-based) stands for the enum value with
 * ordinal i - 1.
 */
public final class EnumValues {

    // All constants of an enum with the given count, in declaration order: 1, 2, ..., count.
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
