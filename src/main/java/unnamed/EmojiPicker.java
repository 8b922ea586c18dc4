package unnamed;

/**
 * The emoticon grid under the name the post editor uses; it is SmileyPicker, whose emojiTags
 * and emojiIndexes tables it shares.
 */
public final class EmojiPicker extends SmileyPicker {
    public EmojiPicker(int index, MainScreen parent) {
        super(index, parent);
    }
}
