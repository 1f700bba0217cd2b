package app.emoji.holder;

import androidx.emoji2.text.n_2;

public final class EmojiHolder {

    public final n_2 source;

    /**
     * Stores the reference as given, never reassigned; null is not rejected.
     */
    public EmojiHolder(n_2 source) {
        this.source = source;
    }
}
