package shared.learning.core.common;

/**
 * Where each letter's sound starts in the letter sound bank (filesDir/Letter.data): four groups of
 * 26 clips, A to Z (group 0 and 1: first voice, within a word and at its end; 2 and 3: second
 * voice), each ending where the next begins, so the table has 4 * 26 + 1 entries.
 */
public class LetterIndex {
    /** Bytes of one clip in the bank. */
    public static final int CLIP = 432;
    public static final int[] offsets = new int[4 * 26 + 1];

    static {
        for (int i = 0; i < offsets.length; i++) offsets[i] = i * CLIP;
    }
}
