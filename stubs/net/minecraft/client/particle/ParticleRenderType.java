// Stand-in for the client's particle render passes (host stub, not the real Minecraft).
package net.minecraft.client.particle;

public enum ParticleRenderType {
    PARTICLE_SHEET_TRANSLUCENT
}
