package cn.daldevel.recipecompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.daldevel.recipecompat.mixin.ClientUiMixinPlugin;
import cn.daldevel.recipecompat.mixin.JeiMixinPlugin;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.common.Internal;
import mezz.jei.common.transfer.RecipeTransferErrorTooltip;
import mezz.jei.library.runtime.JeiRuntime;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The recipe bridge as the start loads it: a DaldeVel server on loopback host-side calls, JEI's stand-in runtime. */
class RecipeCompatJobsTest {
    /**
     * The game and JEI are booted once and shared by every test. Each test leaves the server so
     * the next one starts from a clean state.
     */
    static Minecraft mc;
    static JeiRuntime jei;

    @BeforeAll
    static void boot() throws Exception {
        mc = Main.boot(Path.of("recipe-game"));
        jei = (JeiRuntime) Internal.getJeiRuntime();
    }

    static Identifier id(String id) { return Identifier.parse(id); }

    static ItemStack item(String name, int count) { return new ItemStack(BuiltInRegistries.ITEM.getValue(id(name)), count); }

    static ItemStack ce(String base, String ceId) {
        ItemStack stack = item(base, 1);
        CompoundTag tag = new CompoundTag();
        tag.putString("craftengine:id", ceId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Minecraft.SENT collects every payload the client sends. join clears it, so each test counts
     * only its own sends.
     */
    static <T> List<T> sent(Class<T> type) { return Minecraft.SENT.stream().filter(type::isInstance).map(type::cast).toList(); }

    /** Joins the DaldeVel server, which announces its channels; returns the nonce of the client's request. */
    static long join() {
        Minecraft.SENT.clear();
        mc.joinServer(new ServerData("DaldeVel", "play.line-host.example"));
        // The request is sent only once the server advertises the compat channels. A server under
        // another name gets none, even when it advertises them.
        ClientPlayNetworking.advertise(RecipeCompatControl.TYPE.id(), RecipeTransferRequest.TYPE.id());
        List<RecipeCompatControl> requests = sent(RecipeCompatControl.class);
        assertEquals(1, requests.size());
        assertEquals(0, requests.getFirst().action());
        return requests.getFirst().nonce();
    }

    static final ItemStack POT = ce("minecraft:cauldron", "farmersdelight:cooking_pot");

    static RecipeCompatPayload recipes(long nonce, int generation) {
        var wheat = List.of(item("minecraft:wheat", 1));
        var string = List.of(item("minecraft:string", 1));
        var cooking = new java.util.ArrayList<RecipeCompatPayload.Cooking>();
        for (int kind = 0; kind < 5; kind++)
            cooking.add(new RecipeCompatPayload.Cooking((byte) kind, id(kind == 0 ? "minecraft:baked_potato" : "farmersdelight:cook_" + kind),
                    List.of(item("minecraft:potato", 1)), item("minecraft:baked_potato", 1), 0.35f, 200));
        return new RecipeCompatPayload(nonce, generation, POT, ce("minecraft:oak_planks", "farmersdelight:cutting_board"),
                ce("minecraft:iron_ingot", "farmersdelight:skillet"),
                List.of(new RecipeCompatPayload.Crafting(id("minecraft:bread"), true, 3, 1, List.of(wheat, wheat, wheat), item("minecraft:bread", 1)),
                        new RecipeCompatPayload.Crafting(id("farmersdelight:rope"), true, 1, 2, List.of(string, string), ce("minecraft:string", "farmersdelight:rope")),
                        new RecipeCompatPayload.Crafting(id("farmersdelight:wheat_dough"), false, 0, 0,
                                List.of(wheat, List.of(item("minecraft:egg", 1))), ce("minecraft:paper", "farmersdelight:wheat_dough"))),
                cooking,
                List.of(new RecipeCompatPayload.Pot(id("farmersdelight:vegetable_soup"), List.of(List.of(item("minecraft:carrot", 1)),
                        List.of(item("minecraft:potato", 1))), item("minecraft:bowl", 1), ce("minecraft:mushroom_stew", "farmersdelight:vegetable_soup"), 1f, 200, "meals")),
                List.of(new RecipeCompatPayload.Cut(id("farmersdelight:cutting/carrot"), List.of(item("minecraft:carrot", 1)), List.of(item("minecraft:iron_axe", 1)),
                        List.of(new RecipeCompatPayload.Result(ce("minecraft:carrot", "farmersdelight:carrot_slice"), 0.5)), "", 1)),
                List.of(new RecipeCompatPayload.Serving(id("farmersdelight:roast_chicken"), ce("minecraft:cake", "farmersdelight:roast_chicken_block"),
                        item("minecraft:bowl", 1), ce("minecraft:cooked_chicken", "farmersdelight:roast_chicken"), 4)));
    }

    /**
     * Exact recipes are renamed into the daldevel_client_compat namespace. serverRecipeId maps
     * such a name back to the server's id.
     */
    static RecipeHolder<CraftingRecipe> exact(String serverId) {
        return jei.createRecipeLookup(RecipeTypes.CRAFTING).get()
                .filter(holder -> DaldeVelJeiPlugin.serverRecipeId(holder.id().identifier()).equals(id(serverId))
                        && holder.id().identifier().getNamespace().equals("daldevel_client_compat")).findFirst().orElseThrow();
    }

    static String error(IRecipeTransferError error) { return ((RecipeTransferErrorTooltip) error).message().getString(); }

    static RecipeTransferRequest lastRequest() { return sent(RecipeTransferRequest.class).getLast(); }

    @Test
    void handshakeRequestsAcknowledgesAndForgetsWhenTheChannelGoes() {
        Minecraft.SENT.clear();
        mc.joinServer(new ServerData("Other", "play.example.org"));
        ClientPlayNetworking.advertise(RecipeCompatControl.TYPE.id());
        assertTrue(sent(RecipeCompatControl.class).isEmpty(), "no request to a server that is not DaldeVel's");

        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        RecipeCompatControl ack = sent(RecipeCompatControl.class).getLast();
        // The ack echoes the nonce and generation 1, then the counts in the payload: 3 crafting, 5
        // cooking, 1 pot, 1 cut and 1 serving.
        assertEquals(new RecipeCompatControl((byte) 1, nonce, 1, 3, 5, 1, 1, 1), ack);

        // Losing the channel alone clears the data and every client-side recipe, without leaving
        // the server.
        ClientPlayNetworking.unadvertise(RecipeCompatControl.TYPE.id());
        assertNull(RecipeCompatClient.data);
        assertEquals(0, jei.createRecipeLookup(DaldeVelJeiPlugin.POT).get().count());
        assertTrue(jei.createRecipeLookup(RecipeTypes.CRAFTING).get().noneMatch(h -> h.id().identifier().getNamespace().equals("daldevel_client_compat")));
        mc.leaveServer();
    }

    @Test
    void exactRecipesReplaceNativeOnesInJeiUntilDisconnect() {
        var nativeBread = new RecipeHolder<CraftingRecipe>(ResourceKey.create(Registries.RECIPE, id("minecraft:bread")),
                new ShapelessRecipe(new Recipe.CommonInfo(true), new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, ""),
                        ItemStackTemplate.fromNonEmptyStack(item("minecraft:bread", 1)), List.of(Ingredient.of(BuiltInRegistries.ITEM.getValue(id("minecraft:wheat"))))));
        var nativePotato = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id("minecraft:baked_potato")),
                new AbstractCookingRecipe(Ingredient.of(BuiltInRegistries.ITEM.getValue(id("minecraft:potato"))), ItemStackTemplate.fromNonEmptyStack(item("minecraft:baked_potato", 1))));
        jei.addRecipes(RecipeTypes.CRAFTING, List.of(nativeBread));
        jei.addRecipes(RecipeTypes.SMELTING, List.of(nativePotato));

        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        var crafting = jei.createRecipeLookup(RecipeTypes.CRAFTING).get().toList();
        assertFalse(crafting.contains(nativeBread));
        // The three exact crafting recipes, for bread, rope and dough, stand in place of the
        // native bread.
        assertEquals(3, crafting.size());
        var focus = jei.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, item("minecraft:bread", 1));
        assertEquals(List.of(exact("minecraft:bread")), jei.createRecipeLookup(RecipeTypes.CRAFTING).limitFocus(List.of(focus)).get().toList());
        // The native smelting recipe is hidden. Each of the five cooking kinds fills its own view
        // with one recipe instead.
        assertEquals(0, jei.createRecipeLookup(RecipeTypes.SMELTING).get().count());
        for (var type : List.of(DaldeVelJeiPlugin.SMELTING, DaldeVelJeiPlugin.SMOKING, DaldeVelJeiPlugin.CAMPFIRE, DaldeVelJeiPlugin.BLASTING, DaldeVelJeiPlugin.SKILLET))
            assertEquals(1, jei.createRecipeLookup(type).get().count(), type.getUid().toString());
        var pot = jei.createRecipeLookup(DaldeVelJeiPlugin.POT).get().findFirst().orElseThrow();
        // The pot time of 200 ticks shows as 10 seconds (200 / 20), and the experience of 1f shows
        // as 1.
        assertTrue(jei.show(DaldeVelJeiPlugin.POT, pot).containsAll(List.of("厨锅", "时间：10 秒", "经验：1", "盛装容器")), jei.show(DaldeVelJeiPlugin.POT, pot).toString());
        var cut = jei.createRecipeLookup(DaldeVelJeiPlugin.CUT).get().findFirst().orElseThrow();
        // A cut result chance of 0.5 shows as 50%.
        assertTrue(jei.show(DaldeVelJeiPlugin.CUT, cut).contains("产出概率：50%"));
        assertEquals(1, jei.createRecipeLookup(DaldeVelJeiPlugin.SERVING).get().count());

        // a wrong nonce, or bytes that fail the payload's checks, change nothing
        ClientPlayNetworking.receive(recipes(nonce + 1, 2));
        ByteBuf bytes = Unpooled.buffer();
        RecipeCompatPayload.CODEC.encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY), recipes(nonce, 3));
        bytes.setByte(bytes.readerIndex() + 1 + 8, 9); // generation 3 -> 9, then break the version
        bytes.setByte(bytes.readerIndex(), 4);
        // The decoder throws on the broken bytes, and the received data stays at generation 1.
        assertThrows(DecoderException.class, () -> ClientPlayNetworking.receive(RecipeCompatPayload.TYPE.id(), bytes));
        assertEquals(1, RecipeCompatClient.data.generation());
        // The ids of exact recipes carry their generation, so /1/ shows that nothing from
        // generations 2 or 3 was applied.
        assertTrue(exact("minecraft:bread").id().identifier().getPath().contains("/1/"));

        mc.leaveServer();
        // Leaving the server puts the native recipes back and empties the custom views.
        assertTrue(jei.createRecipeLookup(RecipeTypes.CRAFTING).get().toList().contains(nativeBread));
        assertEquals(List.of(nativePotato), jei.createRecipeLookup(RecipeTypes.SMELTING).get().toList());
        assertEquals(0, jei.createRecipeLookup(DaldeVelJeiPlugin.POT).get().count());
    }

    @Test
    void catalogAddsStacksCompostAndFuelAndAStackWithoutItsIdRollsBack() {
        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        ItemStack bark = ce("minecraft:stick", "farmersdelight:tree_bark");
        // The fuel burn time comes from this model-data string, so the smelting-fuel view shows
        // 200.
        bark.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of("daldevel:fuel_ticks=200"), List.of()));
        ClientPlayNetworking.receive(new ItemCatalogPayload(nonce, 1,
                List.of(new ItemCatalogPayload.Entry(id("farmersdelight:canvas"), ce("minecraft:paper", "farmersdelight:canvas")),
                        new ItemCatalogPayload.Entry(id("farmersdelight:tree_bark"), bark)),
                List.of(new ItemCatalogPayload.Compost(id("farmersdelight:tomato"), ce("minecraft:beetroot", "farmersdelight:tomato"), 0.65f))));
        assertEquals(List.of("farmersdelight:canvas", "farmersdelight:tree_bark"), jei.getAllItemStacks().stream().map(CatalogJeiSupport::id).toList());
        var compost = jei.createRecipeLookup(RecipeTypes.COMPOSTING).get().toList();
        assertEquals(1, compost.size());
        assertEquals(0.65f, compost.getFirst().getChance());
        assertEquals(200, jei.createRecipeLookup(RecipeTypes.SMELTING_FUEL).get().findFirst().orElseThrow().getBurnTime());
        int acks = sent(RecipeCompatControl.class).size();

        // The paper here has no craftengine:id. The whole bridge is rolled back, the exact recipes
        // go too, and no ack is sent.
        ClientPlayNetworking.receive(new ItemCatalogPayload(nonce, 1,
                List.of(new ItemCatalogPayload.Entry(id("farmersdelight:canvas"), item("minecraft:paper", 1))), List.of()));
        assertTrue(jei.getAllItemStacks().isEmpty());
        assertEquals(0, jei.createRecipeLookup(DaldeVelJeiPlugin.POT).get().count());
        assertEquals(0, jei.createRecipeLookup(RecipeTypes.CRAFTING).get().filter(h -> h.id().identifier().getNamespace().equals("daldevel_client_compat")).count());
        assertEquals(acks, sent(RecipeCompatControl.class).size());
        mc.leaveServer();
    }

    @Test
    void animalFoodsShowBreedingAndTaming() {
        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        ClientPlayNetworking.receive(new AnimalFoodPayload(nonce, 1, List.of(
                new AnimalFoodPayload.Entry(id("minecraft:wheat"), item("minecraft:wheat", 1), id("minecraft:cow"), AnimalFoodPayload.BREED),
                new AnimalFoodPayload.Entry(id("farmersdelight:rice"), ce("minecraft:wheat_seeds", "farmersdelight:rice"), id("minecraft:parrot"), AnimalFoodPayload.TAME))));
        var focus = jei.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, item("minecraft:wheat", 1));
        var cow = jei.createRecipeLookup(DaldeVelJeiPlugin.ANIMAL_FOOD).limitFocus(List.of(focus)).get().toList();
        assertEquals(List.of(id("minecraft:cow")), cow.stream().map(AnimalFoodPayload.Entry::animal).toList());
        assertTrue(jei.show(DaldeVelJeiPlugin.ANIMAL_FOOD, cow.getFirst()).containsAll(List.of("动物食物", "繁殖", "遵循原版繁殖规则")));
        assertEquals(2, jei.createRecipeLookup(DaldeVelJeiPlugin.ANIMAL_FOOD).get().count());
        mc.leaveServer();
        assertEquals(0, jei.createRecipeLookup(DaldeVelJeiPlugin.ANIMAL_FOOD).get().count());
    }

    @Test
    void transferIntoTheCraftingTableAndTheInventoryGrid() {
        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        Player player = mc.player;
        Inventory inventory = player.getInventory();
        // Inventory slot 0 is the first hotbar slot, which is slot 37 in a crafting menu. Slot 9
        // is the first main-inventory slot, which is also slot 9 in the player's own menu.
        inventory.setItem(0, item("minecraft:wheat", 10));
        inventory.setItem(9, item("minecraft:string", 4));
        CraftingMenu table = new CraftingMenu(5, inventory);
        player.containerMenu = table;
        assertNull(jei.transfer(table, RecipeTypes.CRAFTING, exact("minecraft:bread"), player, false, true));
        RecipeTransferRequest request = lastRequest();
        assertEquals(List.of(0, 5, id("minecraft:bread")), List.of((int) request.kind(), request.menuId(), request.recipeId()));
        // Bread is 3 wide and 1 high, so the first row takes wheat from slot 37 and the other six
        // grid cells stay empty (-1).
        assertEquals(List.of(37, 37, 37, -1, -1, -1, -1, -1, -1), java.util.Arrays.stream(request.sources()).boxed().toList());

        // the server refuses: its message shows in chat
        ClientPlayNetworking.receive(new RecipeTransferReply(nonce, request.requestId(), 5, (byte) 1, false, new int[0], new int[0], "工作台已被占用"));
        assertEquals("工作台已被占用", mc.gui.getChat().messages().getLast().getString());

        player.containerMenu = player.inventoryMenu;
        assertNull(jei.transfer(player.inventoryMenu, RecipeTypes.CRAFTING, exact("farmersdelight:rope"), player, false, true));
        // In the 2x2 grid, the 1-wide, 2-high rope takes the left column, cells 0 and 2.
        assertEquals(List.of(9, -1, 9, -1), java.util.Arrays.stream(lastRequest().sources()).boxed().toList(), "a vertical recipe keeps its shape");
        // Bread is 3 wide and cannot fit the 2x2 inventory grid.
        assertEquals("这个配方需要打开工作台", error(jei.transfer(player.inventoryMenu, RecipeTypes.CRAFTING, exact("minecraft:bread"), player, false, true)));
        assertEquals("缺少配方材料", error(jei.transfer(player.inventoryMenu, RecipeTypes.CRAFTING, exact("farmersdelight:wheat_dough"), player, false, true)));
        player.inventoryMenu.setCarried(item("minecraft:egg", 1));
        // A carried stack blocks the transfer even when the materials are present.
        assertEquals("请先放下鼠标上的物品", error(jei.transfer(player.inventoryMenu, RecipeTypes.CRAFTING, exact("farmersdelight:rope"), player, false, true)));
        player.inventoryMenu.setCarried(ItemStack.EMPTY);

        // shift-fill: when no split of the sources works at the largest amount, the smaller amounts are still searched
        RecipeCompatPayload base = recipes(nonce, 2);
        var woods = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry");
        var planks = woods.stream().map(wood -> item("minecraft:" + wood + "_planks", 1)).toList();
        ClientPlayNetworking.receive(new RecipeCompatPayload(nonce, 2, base.potStation(), base.cutStation(), base.skilletStation(),
                List.of(new RecipeCompatPayload.Crafting(id("minecraft:chest"), true, 3, 3, java.util.Collections.nCopies(9, planks), item("minecraft:chest", 1))),
                base.cooking(), base.pots(), base.cuts(), base.servings()));
        for (int slot = 0; slot < woods.size(); slot++) inventory.setItem(slot, item("minecraft:" + woods.get(slot) + "_planks", 10));
        player.containerMenu = table;
        // The second flag asks for a shift-fill. Each of the nine cells accepts any of the eight
        // planks, and the test expects every cell to get a source.
        assertNull(jei.transfer(table, RecipeTypes.CRAFTING, exact("minecraft:chest"), player, true, true));
        assertTrue(java.util.Arrays.stream(lastRequest().sources()).noneMatch(source -> source < 0));
        mc.leaveServer();
    }

    @Test
    void transferIntoTheCookingPotAfterTheMenuState() {
        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        Player player = mc.player;
        Inventory inventory = player.getInventory();
        inventory.setItem(1, item("minecraft:carrot", 2));
        inventory.setItem(2, item("minecraft:potato", 2));
        inventory.setItem(3, item("minecraft:bowl", 1));
        ChestMenu pot = ChestMenu.threeRows(7, inventory);
        player.containerMenu = pot;
        var soup = jei.createRecipeLookup(DaldeVelJeiPlugin.POT).get().findFirst().orElseThrow();
        // Until the server has described this menu, the transfer is refused and the client asks
        // about the menu on its next tick.
        assertEquals("请先打开农夫乐事厨锅", error(jei.transfer(pot, DaldeVelJeiPlugin.POT, soup, player, false, true)));

        mc.tick();
        RecipeTransferRequest query = lastRequest();
        // Kind 2 is the menu query, sent under the placeholder recipe id daldevel:menu for menu 7.
        assertEquals(List.of(2, 7, id("daldevel:menu")), List.of((int) query.kind(), query.menuId(), query.recipeId()));
        ClientPlayNetworking.receive(new RecipeTransferReply(nonce, query.requestId(), 7, (byte) 2, true, new int[]{0, 1, 2, 3, 4, 5}, new int[]{7}, ""));
        assertTrue(DaldeVelTransferHandlers.isCookingPotMenu(pot), "the IPN mixin moves the sort buttons for this menu");
        assertNull(jei.transfer(pot, DaldeVelJeiPlugin.POT, soup, player, false, true));
        // Kind 1 sends a pot transfer with no source slots.
        assertEquals(List.of(1, 7, id("farmersdelight:vegetable_soup"), 0), List.of((int) lastRequest().kind(), lastRequest().menuId(), lastRequest().recipeId(), lastRequest().sources().length));

        inventory.setItem(3, ItemStack.EMPTY);
        // Without the bowl in slot 3, the client refuses the transfer itself.
        assertEquals("缺少厨锅材料或餐具", error(jei.transfer(pot, DaldeVelJeiPlugin.POT, soup, player, false, true)));
        mc.leaveServer();
    }

    @Test
    void mixinLogicLabelsSourcesAndDefersTheWarning() {
        assertTrue(new JeiMixinPlugin().shouldApplyMixin("mezz.jei.library.gui.recipes.OutputSlotTooltipCallback", "JeiRecipeSourceMixin"));
        assertFalse(new JeiMixinPlugin().shouldApplyMixin("org.anti_ad.mc.ipnext.gui.inject.SortingButtonCollectionWidget$InitWidgets", "InventoryProfilesPotMixin"));
        assertTrue(new ClientUiMixinPlugin().shouldApplyMixin("net.minecraft.client.Minecraft", "DaldeVelWindowTitleMixin"));

        long nonce = join();
        ClientPlayNetworking.receive(recipes(nonce, 1));
        Identifier dough = exact("farmersdelight:wheat_dough").id().identifier();
        assertTrue(RecipeSourceNames.override(dough));
        Component source = RecipeSourceNames.source(jei.getModIdHelper(), dough);
        // Recipes that stand in for server ones are labelled with the DaldeVel source. A recipe
        // under a vanilla id keeps the vanilla mod name.
        assertEquals("E/C DaldeVel", source.getString());
        assertEquals("minecraft", RecipeSourceNames.source(jei.getModIdHelper(), exact("minecraft:bread").id().identifier()).getString());
        assertFalse(RecipeSourceNames.override(id("minecraft:stick")));

        AtomicBoolean warned = new AtomicBoolean();
        // While verified recipes are in use, JEI's warning is held back and not run, even after a
        // tick.
        assertTrue(RecipeCompatClient.deferNativeRecipeWarning(() -> warned.set(true)), "verified recipes drop JEI's warning");
        mc.tick();
        assertFalse(warned.get());
        mc.leaveServer();
        assertFalse(RecipeSourceNames.override(dough));
        // Once the server is left, the call returns false so that JEI's own check runs.
        assertFalse(RecipeCompatClient.deferNativeRecipeWarning(() -> warned.set(true)), "without a connection JEI's own check runs");
    }
}
