package unnamed;

public final class Entry {
    public int state;
    public String name;
    public int cardCount;
    public int score;
    public byte[] cards;
    public int avatar;
    public int handPoints;
    public boolean human;

    public Entry(int state, String name, int avatar, boolean human) {
        // Allocated once. set zeroes it in place, so a reused entry keeps the same array.
        cards = new byte[108];
        set(state, name, avatar, human);
    }

    /**
     * score is left untouched.
     */
    public final void set(int state, String name, int avatar, boolean human) {
        this.state = state;
        this.name = name;
        handPoints = 0;
        for (int i = 0; i < 108; ++i) {
            cards[i] = 0;
        }
        cardCount = 0;
        this.human = human;
        this.avatar = avatar;
    }
}
