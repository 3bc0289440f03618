/** A growable run of characters for the HUD and menu texts; length counts the ones in use. */
final class TextBuffer {
    public char[] chars;
    public int length;
    private final int growth;

    public TextBuffer(int capacity, int growth) {
        chars = new char[capacity];
        this.growth = growth;
    }

    public TextBuffer append(String text) {
        ensure(length + text.length());
        text.getChars(0, text.length(), chars, length);
        length += text.length();
        return this;
    }

    public TextBuffer append(int value) {
        return append(String.valueOf(value));
    }

    public void setLength(int newLength) {
        ensure(newLength);
        // Growing the length exposes whatever characters were in those slots before.
        length = newLength;
    }

    /** Writes inside the capacity, also past length: the HUD fills fixed slots this way. */
    public void setChar(int index, char ch) {
        // Only writes inside chars; an index at or past chars.length throws
        // ArrayIndexOutOfBoundsException.
        chars[index] = ch;
    }

    private void ensure(int needed) {
        if (needed > chars.length) {
            // Grows with headroom: with capacity 32 and growth 16, needing 40 gives 56.
            char[] grown = new char[needed + growth];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }
}
