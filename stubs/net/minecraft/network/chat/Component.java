// Stand-in for the game's chat component (host stub, not the real Minecraft): a text tree with styles.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The text of the whole tree, without formatting. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
