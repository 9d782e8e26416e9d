// Stand-in for the loader's particle provider event (host stub, not the real NeoForge): reads each type's particle
// definition from the assets, as the game does, and gives its provider to the particle engine.
package net.neoforged.neoforge.client.event;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/**
 * Reads each particle type's textures list from the classpath assets as soon as it registers, and
 * throws IllegalStateException when the type is unregistered, the definition or a texture file is
 * missing or unreadable, or the list is empty.
 */
public class RegisterParticleProvidersEvent extends Event {
    private final ParticleEngine engine;

    public RegisterParticleProvidersEvent(ParticleEngine engine) {
        this.engine = engine;
    }

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) {
            throw new IllegalStateException("Particle type is not registered: " + type);
        }
        engine.register(type, registration.create(new SpriteSet(readTextures(id))));
    }

    private static List<ResourceLocation> readTextures(ResourceLocation id) {
        String definition = "/assets/" + id.namespace() + "/particles/" + id.path() + ".json";
        List<ResourceLocation> textures = new ArrayList<>();
        try (InputStream input = RegisterParticleProvidersEvent.class.getResourceAsStream(definition)) {
            if (input == null) {
                throw new IllegalStateException("Missing particle definition " + definition);
            }
            for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textures")) {
                ResourceLocation textureId = ResourceLocation.parse(texture.getAsString());
                String file = "/assets/" + textureId.namespace() + "/textures/particle/" + textureId.path() + ".png";
                if (RegisterParticleProvidersEvent.class.getResource(file) == null) {
                    throw new IllegalStateException("Missing texture " + file + " for particle " + id);
                }
                textures.add(textureId);
            }
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Unreadable particle definition " + definition, exception);
        }
        if (textures.isEmpty()) {
            throw new IllegalStateException("Particle definition " + definition + " names no texture");
        }
        return textures;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
