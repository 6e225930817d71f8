package emoji;

/**
 * Marks the chars of one emoji glyph in an editable text (set with Spannable.setSpan over the whole
 * glyph), so that a deletion can remove the glyph as a whole.
 */
public class EmojiGlyphSpan {
}
