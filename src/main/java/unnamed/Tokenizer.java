/*
 * Splits a string on spaces into a fixed nine-slot array. The same array is returned on every
 * call, so the next call overwrites the previous result.
 */
package unnamed;

public final class Tokenizer {

    private final String[] tokens = new String[9];
    private final char separator;

    public Tokenizer() {
        this.separator = ' ';
    }

    public final String[] split(String buffer) {
        int current = 0;
        int i;
        // Example: for "a b c", slots 0 and 1 get "a" and "b", the search then finds no space, and
        // slot 2 gets "c".
        for (i = 0; i < this.tokens.length; i++) {
            int index = buffer.indexOf(this.separator, current);
            if (index == -1) {
                break;
            }
            this.tokens[i] = buffer.substring(current, index);
            current = index + 1;
        }

        // The remainder of the buffer goes into the next free slot
        if (i < this.tokens.length) {
            this.tokens[i] = buffer.substring(current);
        }

        return this.tokens;
    }

}
