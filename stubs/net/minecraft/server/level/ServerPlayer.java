// Stand-in for a player on the server (host stub, not the real Minecraft): keeps the player's state and prints what
// the player would see or hear. Nothing moves a player but the launcher's verbs and teleports.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps position, look angles, velocity, ground and glide flags and the chest item as plain fields
 * that the setters and teleports change directly; the server tick calls pushVelocity, which clears
 * hurtMarked, and a pushed upward velocity leaves the ground.
 */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public float fallDistance;
    /** Set when the velocity must be pushed to the client; the server tick pushes it. */
    public boolean hurtMarked;

    private final String name;
    private final UUID uuid;
    private final MinecraftServer server;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory;
    private ServerLevel level;
    private Vec3 position;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround = true;
    private boolean fallFlying;
    private boolean shiftKeyDown;
    private ItemStack chest = ItemStack.EMPTY;

    /** The UUID comes from the name, so a player who joins again is the same player. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, Vec3 position) {
        this.server = server;
        this.level = level;
        this.name = name;
        this.position = position;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.connection = new ServerGamePacketListenerImpl(name);
        this.inventory = new Inventory(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    /** The unit vector the player looks along, from yaw and pitch in degrees. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    /** Gliding starts only off the ground with an elytra in the chest slot. */
    public boolean tryToStartFallFlying() {
        // Only the ground, glide and chest checks are made here; the game also refuses in water,
        // under levitation and with an elytra that can no longer fly.
        if (onGround || fallFlying || !chest.is(Items.ELYTRA)) {
            return false;
        }
        fallFlying = true;
        Launcher.print("[glide] " + name + " starts gliding");
        return true;
    }

    /** Walks: the player stands there on the ground, at rest. */
    public void setPos(ServerLevel newLevel, double x, double y, double z) {
        level = newLevel;
        position = new Vec3(x, y, z);
        deltaMovement = Vec3.ZERO;
        onGround = true;
        fallFlying = false;
    }

    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yaw, float pitch) {
        level = newLevel;
        position = new Vec3(x, y, z);
        yRot = yaw;
        xRot = pitch;
        Launcher.print(String.format(Locale.ROOT, "[teleport] %s -> %s %.2f %.2f %.2f (yaw %.1f, pitch %.1f)",
            name, newLevel.dimension().location(), x, y, z, yaw, pitch));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 movement) {
        deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** Called by the server tick: a marked velocity reaches the client; pushed upward, it lifts the player off the ground. */
    public void pushVelocity() {
        if (!hurtMarked) {
            return;
        }
        hurtMarked = false;
        Launcher.print("[velocity] " + name + " " + deltaMovement);
        if (deltaMovement.y > 0.0) {
            onGround = false;
        }
    }

    public void sendSystemMessage(Component message) {
        Launcher.print("[chat -> " + name + "] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        Launcher.print("[" + (actionBar ? "actionbar" : "chat") + " -> " + name + "] " + message.getString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        Launcher.print(String.format(Locale.ROOT, "[sound -> %s] %s (volume %.2f, pitch %.2f)", name, sound, volume, pitch));
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // The slot is ignored, so every slot reads the chest item, where the game keeps one item
        // per slot.
        return chest;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Any slot writes the chest item here.
        chest = stack;
        Launcher.print("[chest] " + name + ": " + stack);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void drop(ItemStack stack, boolean traceItem) {
        // The stack is only printed and no item entity is spawned, unlike the game.
        Launcher.print("[drop] " + name + " drops " + stack);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
        Launcher.print("[abilities] " + name + " mayfly=" + abilities.mayfly + " flying=" + abilities.flying);
    }
}
