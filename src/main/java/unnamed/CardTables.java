package unnamed;

/**
 * Card data and the table layout on the 176x200 play area.
 */
public final class CardTables {
    /**
     * Indexed by card id. 1..100 are the coloured cards, 25 per colour 0..3: one 0, then two each
     * of 1..9, 10 skip, 11 reverse and 12 draw two. 101..104 are wild draw four (value 13) and
     * 105..108 wild (value 14), colour 4. 109..112 and 113..116 are those wilds once colour 0..3
     * was chosen. Id 0 is no card.
     */
    public static final byte[] cardValue = new byte[117];
    public static final byte[] cardColor = new byte[117];
    /**
     * Points by value: the face value for 0..9, 20 for the action cards, 50 for the wilds.
     */
    public static final int[] valuePoints = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 20, 20, 50, 50};
    /**
     * Per card: the symbol's offsetX, offsetY on the card, then its srcX, srcY, width, height in
     * cardSymbols; the corner's srcX, srcY, width, height in cardSymbols; the face index into
     * faceSrcX.
     */
    public static final short[][] cardSprites = new short[117][];
    /**
     * The 29x45 faces in cardFaces: colours 0..3, the uncoloured wild, and 5 the back.
     */
    public static final int[] faceSrcX = {0, 29, 58, 87, 116, 145};

    // Seats 0..2 are the opponents along the top, 3 the local player.
    public static final int[] avatarX = {0, 59, 118, -12};
    public static final int[] avatarY = {0, 0, 0, 137};
    // Centre of a seat's card pile; seat 3's is where its cards fly to, in the hand box.
    public static final int[] pileX = {29, 88, 147, 88};
    public static final int[] pileY = {44, 44, 44, 150};
    public static final int[] nameBoxX = {5, 64, 123, 0};
    public static final int[] nameBoxY = {64, 64, 64, 125};
    public static final int[] nameTextY = {65, 65, 65, 126};
    public static final int[] bubbleX = {3, 62, 121, 1};
    public static final int[] bubbleY = {4, 4, 4, 102};
    // The 53x22 bubbles in bubbleImage, by bubble type 0..4.
    public static final int[] bubbleSrcX = {0, 0, 0, 0, 0};
    public static final int[] bubbleSrcY = {0, 22, 44, 66, 88};
    // The six hand cards, the cursor card at index 2 shown whole.
    public static final int[] handCardX = {43, 50, 57, 86, 100, 114};
    public static final int[] handCardY = {139, 139, 139, 139, 139, 139};
    // Rows of the HAND OVER table; index 4 is its header.
    public static final int[] scoreNameY = {70, 82, 94, 106};
    public static final int[] scoreHandY = {70, 82, 94, 106, 57};
    public static final int[] scoreGameY = {70, 82, 94, 106, 57};

    static {
        for (int card = 1; card <= 116; card++) {
            int value;
            int color;
            if (card <= 100) {
                // Within a colour: 0, 1, 1, 2, 2, ..., 12, 12.
                value = (card - 1) % 25 + 1 >> 1;
                color = (card - 1) / 25;
            } else if (card <= 108) {
                value = card <= 104 ? 13 : 14;
                color = 4;
            } else {
                value = card <= 112 ? 13 : 14;
                color = (card - 109) % 4;
            }
            cardValue[card] = (byte) value;
            cardColor[card] = (byte) color;
            // cardSymbols holds the 19x25 symbols of values 0..14 in a row, and below them the
            // 7x9 corner marks in the same order.
            cardSprites[card] = new short[]{5, 10, (short) (value * 19), 0, 19, 25,
                (short) (value * 7), 25, 7, 9, (short) color};
        }
    }
}
