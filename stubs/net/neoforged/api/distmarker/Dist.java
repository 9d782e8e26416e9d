// Stand-in for the loader's side marker (host stub, not the real NeoForge).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
