/*
 * Declares five simple particle types, each given an id under the melvoro_startshow namespace, in
 * one deferred register, and exposes register to attach that register to a mod event bus.
 */
package de.melvoro.startshow;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Particle types in the melvoro_startshow namespace. The holders resolve only after register has
 * attached PARTICLE_TYPES to the mod event bus and registration has run.
 */
public final class ModParticles {
    private ModParticles() {
    }

    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(
                    BuiltInRegistries.PARTICLE_TYPE,
                    "melvoro_startshow");

    /**
     * The false argument leaves the type's override-limiter flag off; the four laser entries and
     * the lamp entry below are built the same way.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType>
            LASER_CYAN = PARTICLE_TYPES.register(
            "laser_cyan",
            () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType>
            LASER_GREEN = PARTICLE_TYPES.register(
            "laser_green",
            () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType>
            LASER_GOLD = PARTICLE_TYPES.register(
            "laser_gold",
            () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType>
            LASER_PURPLE = PARTICLE_TYPES.register(
            "laser_purple",
            () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType>
            LAMP_GLOW = PARTICLE_TYPES.register(
            "lamp_glow",
            () -> new SimpleParticleType(false));

    /**
     * Call once with the mod bus, before registration runs, or the holders above never get their
     * values.
     */
    public static void register(IEventBus modBus) {
        PARTICLE_TYPES.register(modBus);
    }
}
