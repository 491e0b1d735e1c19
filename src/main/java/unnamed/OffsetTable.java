/*
 * Holds four ascending lists of offsets; each list ends on the value the next one begins with, so
 * adjacent values bound contiguous ranges, such as 0 to 1059 in the first.
 */
package unnamed;

public final class OffsetTable {
    public static final int[][] offsets = new int[][]{
        new int[]{
            0, 1059, 3436, 5878, 8600, 11495, 13818, 15763, 18405, 20420,
            22395, 24195, 26095, 27880, 28821, 29991, 31187, 32396, 33614, 34800,
            35588, 36795, 37582, 38354, 39083, 39849, 40632
        },
        new int[]{
            40632, 41756, 43106, 43935, 44915
        },
        new int[]{
            44915, 49192, 52007, 60049, 61686, 70121, 73231, 75282, 77599
        },
        new int[]{
            77599, 94029
        }
    };
}
