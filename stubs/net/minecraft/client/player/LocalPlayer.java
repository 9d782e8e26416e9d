// Stand-in for the client's own player (host stub, not the real Minecraft): prints its client chat.
package net.minecraft.client.player;

import host.Launcher;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public void displayClientMessage(Component message, boolean actionBar) {
        Launcher.print("[client " + (actionBar ? "actionbar" : "chat") + "] " + message.getString());
    }
}
