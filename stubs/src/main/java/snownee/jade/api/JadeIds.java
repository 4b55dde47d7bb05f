// Stand-in for Jade's JadeIds: the ids of Jade's tooltip providers.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

public final class JadeIds {
    public static final Identifier CORE_OBJECT_NAME = jade("object_name");
    public static final Identifier CORE_MOD_NAME = jade("mod_name");
    public static final Identifier MC_BEEHIVE = mc("beehive");
    public static final Identifier MC_BREWING_STAND = mc("brewing_stand");
    public static final Identifier MC_CAMPFIRE = mc("campfire");
    public static final Identifier MC_COMMAND_BLOCK = mc("command_block");
    public static final Identifier MC_CROP_PROGRESS = mc("crop_progress");
    public static final Identifier MC_ENCHANTMENT_POWER = mc("enchantment_power");
    public static final Identifier MC_FURNACE = mc("furnace");
    public static final Identifier MC_HOPPER_LOCK = mc("hopper_lock");
    public static final Identifier MC_JUKEBOX = mc("jukebox");
    public static final Identifier MC_LECTERN = mc("lectern");
    public static final Identifier MC_NOTE_BLOCK = mc("note_block");
    public static final Identifier MC_REDSTONE = mc("redstone");
    public static final Identifier MC_SHELF = mc("shelf");
    public static final Identifier MC_TNT_STABILITY = mc("tnt_stability");
    public static final Identifier MC_TOTAL_ENCHANTMENT_POWER = mc("total_enchantment_power");
    public static final Identifier MC_WAXED = mc("waxed");

    private static Identifier jade(String path) { return Identifier.fromNamespaceAndPath("jade", path); }

    private static Identifier mc(String path) { return Identifier.withDefaultNamespace(path); }

    private JadeIds() {
    }
}
