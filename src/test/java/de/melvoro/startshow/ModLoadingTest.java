/*
 * Checks that loading the mod wires up its parts: the five glow particle types, the config file,
 * the /melvoro command and its permission level, the music payload from server to client, and the
 * server tick that drives the countdown. The last test spawns each glow type through the server.
 * It follows the resulting MelvoroGlowParticle in the client particle engine until the particle
 * expires.
 */
package de.melvoro.startshow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void loadingRegistersParticlesConfigCommandPayloadAndShowEvents() throws Exception {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex");
        for (var holder : List.of(ModParticles.LASER_CYAN, ModParticles.LASER_GREEN, ModParticles.LASER_GOLD,
                ModParticles.LASER_PURPLE, ModParticles.LAMP_GLOW)) {
            assertInstanceOf(SimpleParticleType.class, holder.get());
        }
        // reset has already reloaded the config, so the file must exist in the loader's config
        // directory.
        assertTrue(Files.exists(FMLPaths.CONFIGDIR.get().resolve("melvoro-startshow.json")));
        assertTrue(harness.run("/melvoro status").contains("[console] [Melvoro] Status: inaktiv."));
        // The payload reaches the client music handler the client bound.
        harness.run("Alex /melvoro musictest");
        // The client side may handle the music on another thread, so the test polls with tickUntil
        // instead of waiting a fixed number of ticks.
        assertTrue(harness.tickUntil("Musiksignal empfangen").contains("[client chat] [Melvoro] Musiksignal empfangen."));
        harness.run("Alex /melvoro musicstop");
        // The server tick event drives the countdown.
        harness.run("/melvoro start");
        assertTrue(harness.tick(21).contains("[actionbar -> Alex] SHOW BEGINNT IN 00:29"));
    }

    @Test
    void melvoroIsUnknownBelowPermissionLevelTwo() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex");
        // Bob joins without op, so below permission level two the whole /melvoro tree is hidden
        // and the parser reports it as unknown rather than forbidden.
        harness.run("join Bob");
        String bob = harness.run("Bob /melvoro status");
        assertTrue(bob.contains("[chat -> Bob] (error) Unknown or incomplete command, see below for error"));
        assertFalse(bob.contains("Status:"));
        assertTrue(harness.run("Alex /melvoro status").contains("[chat -> Alex] [Melvoro] Status:"));
    }

    @Test
    void eachGlowTypeIsMadeByItsProviderAndExpiresAfterItsLifetime() throws IOException {
        ShowHarness harness = ShowHarness.reset("{}");
        // Red, green, blue, size and lifetime as MelvoroStartClient gives them.
        Map<SimpleParticleType, float[]> expected = Map.of(
            ModParticles.LASER_CYAN.get(), new float[]{0.10F, 0.95F, 1.00F, 0.190F, 6},
            ModParticles.LASER_GREEN.get(), new float[]{0.18F, 1.00F, 0.32F, 0.190F, 6},
            ModParticles.LASER_GOLD.get(), new float[]{1.00F, 0.68F, 0.08F, 0.210F, 7},
            ModParticles.LASER_PURPLE.get(), new float[]{0.72F, 0.28F, 1.00F, 0.190F, 6},
            ModParticles.LAMP_GLOW.get(), new float[]{0.65F, 1.00F, 0.86F, 0.620F, 12});
        // The live list is read once; after each send, the newly made particle is taken as its
        // last element.
        List<Particle> alive = Minecraft.getInstance().particleEngine.getParticles();
        expected.forEach((type, values) -> {
            harness.launcher.server.overworld().sendParticles(type, 1.0, 2.0, 3.0, 1, 0.0, 0.0, 0.0, 0.0);
            Particle particle = alive.get(alive.size() - 1);
            assertInstanceOf(MelvoroGlowParticle.class, particle);
            float[] color = particle.getColor();
            assertEquals(values[0], color[0]);
            assertEquals(values[1], color[1]);
            assertEquals(values[2], color[2]);
            assertEquals(values[3], ((TextureSheetParticle) particle).getQuadSize(0.0F));
            assertEquals((int) values[4], particle.getLifetime());
            assertEquals(0xF000F0, particle.getLightColor(0.0F));
            assertEquals("melvoro_startshow:glow", ((TextureSheetParticle) particle).getSprite().toString());
            // After exactly its lifetime in ticks the particle still lives but has faded. Even one
            // tick short of the end, the linear fade gives 1 - 5/6 ≈ 0.17 for the shortest
            // lifetime of 6, which is below 0.2. One more tick removes it from the engine.
            harness.tick((int) values[4]);
            assertTrue(particle.isAlive());
            assertTrue(particle.getColor()[3] < 0.2F);
            harness.tick(1);
            assertFalse(particle.isAlive());
            assertFalse(alive.contains(particle));
        });
    }
}
