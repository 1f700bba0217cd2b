/*
 * Holds one EmojiCompat metadata repository loader in a public field set once at construction.
 */
package app.emoji.holder;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiHolder {

    public final EmojiCompat.MetadataRepoLoader source;

    public EmojiHolder(EmojiCompat.MetadataRepoLoader source) {
        this.source = source;
    }
}
