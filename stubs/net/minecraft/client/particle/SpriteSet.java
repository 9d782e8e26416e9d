// Stand-in for a particle's sprite set (host stub, not the real Minecraft): the textures its definition names.
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class SpriteSet {
    private final List<ResourceLocation> textures;

    public SpriteSet(List<ResourceLocation> textures) {
        this.textures = List.copyOf(textures);
    }

    /** The texture for this point of the particle's life, first to last. */
    public ResourceLocation get(int age, int lifetime) {
        return textures.get(age * (textures.size() - 1) / Math.max(1, lifetime));
    }
}
