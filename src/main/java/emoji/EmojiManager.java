package emoji;

/** Emoji handling shared state: the lock that guards emoji processing across threads. */
public final class EmojiManager {

    public static final Object sharedLock = new Object();

    private EmojiManager() {
    }
}
