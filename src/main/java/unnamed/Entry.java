package unnamed;

public final class Entry {
    public int id;
    public String label;
    public int offset;
    public int index;
    public byte[] data;
    public int level;
    public int status;
    public boolean locked;

    public Entry(int id, String label, int level, boolean locked) {
        // Allocated once. reset zeroes it in place, so a reused entry keeps the same array.
        data = new byte[108];
        reset(id, label, level, locked);
    }

    /**
     * index is left untouched.
     */
    public final void reset(int id, String label, int level, boolean locked) {
        this.id = id;
        this.label = label;
        status = 0;
        for (int i = 0; i < 108; ++i) {
            data[i] = 0;
        }
        offset = 0;
        this.locked = locked;
        this.level = level;
    }
}
