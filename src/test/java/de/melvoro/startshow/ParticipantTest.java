/*
 * Covers what happens to individual participants during a show: the combat and block lock, spot
 * assignment for late and returning joiners, the chest item and flight handed back on leave, the
 * temporary elytra and the single sneak boost. The launched helper starts a show at once with a
 * firework rocket in the first player's chest slot, so the tests can see that item given back or
 * kept.
 */
package de.melvoro.startshow;

import static de.melvoro.startshow.ShowHarness.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ParticipantTest {
    /**
     * Puts an extra point at overworld 0.5 80 10.5 in front of the two from FAST_SHOW, so the list
     * holds three and the spots are numbered #1 to #3.
     */
    private static final String THREE_POINTS = ShowHarness.FAST_SHOW.replace("\"spawnPoints\": [",
        "\"spawnPoints\": [{\"x\": 0.5, \"y\": 80.0, \"z\": 10.5}, ");

    /** Starts the show at once and ticks until the first participant is launched. */
    private static ShowHarness launched(String... players) throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, players);
        harness.player(players[0]).setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.FIREWORK_ROCKET));
        harness.run("/melvoro startnow");
        // One tick past LAUNCH_TICK, so the first participant has already been launched when the
        // test body begins.
        harness.tick(ShowHarness.LAUNCH_TICK + 1);
        return harness;
    }

    @Test
    void lockedParticipantsCannotAttackOrBreakWhileOthersCan() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        harness.run("/melvoro start");
        assertPrinted(harness.run("attack Alex"), "[host] attack by Alex went through");
        // After 501 ticks five seconds remain and participants are locked. Carl joins when both
        // FAST_SHOW points are taken, so he is no participant and stays free to fight and build.
        harness.tick(501);
        harness.run("join Carl");
        assertPrinted(harness.run("attack Alex", "break Bob", "attack Carl", "break Carl"),
            "[host] attack by Alex was cancelled", "[host] block break by Bob was cancelled",
            "[host] attack by Carl went through", "[host] block break by Carl went through");
        Files.writeString(ShowConfig.getConfigPath(),
            ShowHarness.FAST_SHOW.replace("{", "{\"blockCombatDuringShow\": false, "));
        // With blockCombatDuringShow off, attacks pass again while block breaking stays cancelled
        // for participants.
        harness.run("/melvoro reload");
        assertPrinted(harness.run("attack Alex", "break Alex"), "[host] attack by Alex went through", "[host] block break by Alex was cancelled");
    }

    @Test
    void lateJoinersGetAFreeSpotAndReturningParticipantsTheirOwn() throws IOException {
        ShowHarness harness = ShowHarness.reset(THREE_POINTS, "Alex");
        harness.run("/melvoro start");
        // Alex holds #1, so a player joining during the countdown is reserved the next free point,
        // #2, and teleported to it at the teleport lead.
        assertPrinted(harness.run("join Bob"), "[chat -> Bob] [Melvoro] Spawnpunkt #2 ist für dich reserviert.", "[actionbar -> Bob] SHOW BEGINNT IN 00:30");
        assertPrinted(harness.tick(501), "[teleport] Bob -> minecraft:overworld 10.50 80.00 0.50");
        harness.run("leave Bob");
        // A returning participant is sent back to the same point instead of taking a new one. Carl
        // then gets #3 and is teleported at once because the lead is past, while Dana finds no
        // point left; once the title show runs, nobody new is let in.
        assertPrinted(harness.run("join Bob"), "[teleport] Bob -> minecraft:overworld 10.50 80.00 0.50",
            "[chat -> Bob] [Melvoro] Du wurdest wieder deiner Startshow-Position zugeordnet.");
        assertPrinted(harness.run("join Carl"), "[teleport] Carl -> minecraft:overworld -9.50 80.00 0.50",
            "[chat -> Carl] [Melvoro] Du wurdest als weiterer Teilnehmer auf Spawnpunkt #3 aufgenommen.");
        assertPrinted(harness.run("join Dana"), "[chat -> Dana] [Melvoro] Für dich ist aktuell kein freier Startshow-Spawnpunkt mehr verfügbar.");
        harness.run("/melvoro startnow");
        assertPrinted(harness.run("join Eve"), "[chat -> Eve] [Melvoro] Die Melvoro-Startshow läuft bereits.");
    }

    @Test
    void leavingMidShowGivesBackTheChestItemAndFlightButKeepsTheSpot() throws IOException {
        ShowHarness harness = launched("Alex", "Bob");
        assertPrinted(harness.run("leave Alex"), "[chest] Alex: minecraft:firework_rocket", "[abilities] Alex mayfly=false flying=false");
        assertPrinted(harness.run("join Alex op"), "[chat -> Alex] [Melvoro] Du wurdest wieder deiner Startshow-Position zugeordnet.");
        assertTrue(harness.player("Alex").getItemBySlot(EquipmentSlot.CHEST).is(Items.FIREWORK_ROCKET));
    }

    @Test
    void temporaryElytraStaysInTheChestSlotUntilASafeLanding() throws IOException {
        ShowHarness harness = launched("Alex");
        harness.player("Alex").setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        // The elytra put in the chest slot is moved to inventory slot 0, and the named show elytra
        // takes the chest slot again.
        assertPrinted(harness.tick(1), "[inventory] Alex slot 0: minecraft:elytra\n", "[chest] Alex: minecraft:elytra \"Melvoro Flug-Elytra\"");
        harness.run("land Alex");
        // Touching the ground does not end it at once: the show elytra is taken off only during
        // the next ten ticks, and then the rocket returns to the chest.
        assertFalse(harness.tick(10).contains("gelandet"));
        assertPrinted(harness.tick(10), "[chat -> Alex] [Melvoro] Du bist gelandet. Die Startshow-Elytra wurde entfernt.",
            "[chest] Alex: minecraft:firework_rocket");
    }

    @Test
    void sneakingWhileGlidingBoostsOnce() throws IOException {
        ShowHarness harness = launched("Alex");
        assertPrinted(harness.tick(5), "[glide] Alex starts gliding", "[actionbar -> Alex] Sneaken = BOOST (1x)");
        harness.run("sneak Alex");
        // The boost is a single velocity push; sneaking again after it changes nothing.
        assertPrinted(harness.tick(1), "[velocity] Alex (0.00, 1.39, 3.00)", "[actionbar -> Alex] Boost: VERBRAUCHT");
        harness.run("sneak Alex", "sneak Alex");
        assertFalse(harness.tick(1).contains("[velocity]"));
    }
}
