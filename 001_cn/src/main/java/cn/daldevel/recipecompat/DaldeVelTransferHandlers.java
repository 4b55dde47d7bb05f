/*
 * Fills JEI recipe transfers for vanilla crafting grids and a server-identified pot menu by
 * choosing ingredient source slots on the client and sending a transfer request packet for the
 * server to act on. Shared static state tracks requests awaiting replies, plus the last menu-state
 * reply the server sent for the currently open menu. tick must run regularly: it expires stale
 * requests, clears menu state when the menu or payload generation changes, and re-queries the
 * server. receive takes replies from the network. The JEI handlers call select, which runs a
 * bounded backtracking search, to check that materials exist before sending.
 */
package cn.daldevel.recipecompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.library.plugins.vanilla.crafting.JeiShapedRecipe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class DaldeVelTransferHandlers {
    /**
     * A request awaiting a reply: the JEI completion context (skipped when null), the
     * System.nanoTime send time used for the timeout, and the connection it went out on, so
     * replies arriving on another connection are ignored.
     */
    private record Pending(Object context, long sentAt, Object connection) {
    }

    /**
     * One recipe input: target is its index in select's result array, that is the 0-based grid
     * position, and any stack in alternatives satisfies it.
     */
    private record Required(int target, List<ItemStack> alternatives) {
    }

    /**
     * Pooled stock of one distinct item with identical components: source is the first menu slot
     * index seen holding it, count the total summed over every slot holding an identical stack.
     */
    private record Available(int source, ItemStack stack, int count) {
    }

    /**
     * Keyed by the request id returned from send; entries leave on a reply, on the five-second
     * timeout in tick, or in reset.
     */
    private static final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * nextRequest is pre-incremented in send, so ids start at 1 and the queryId of 0 left by reset
     * matches no reply.
     */
    private static int nextRequest, queriedMenu = -1, queryId, queryGeneration;
    /**
     * nanoTime of the last menu query; 0 lets tick query on its next call.
     */
    private static long queryAt;
    private static Object queriedContainer;
    /**
     * Last accepted status-2 reply, valid only for queriedContainer; null until the server answers
     * the current query.
     */
    private static RecipeTransferReply menuState;

    public static void initialize() {
        FabricTransferBindings.initialize();
    }

    /**
     * Accepts a reply only if it came on the current connection and carries the nonce of the
     * current payload, so packets from an earlier session are dropped.
     */
    static void receive(RecipeTransferReply reply, ClientPacketListener connection, Player player) {
        if (player == null || connection == null
                || connection != Minecraft.getInstance().getConnection())
            return;
        RecipeCompatPayload data = RecipeCompatClient.data;
        if (data == null || reply.nonce() != data.nonce())
            return;
        // Status 2 answers a menu query and is stored only when it matches the latest queryId and
        // the menu still open, so a late answer about a closed menu is discarded.
        if (reply.status() == 2) {
            if (reply.requestId() == queryId && queriedContainer == player.containerMenu
                    && player.containerMenu.containerId == reply.menuId())
                menuState = reply;
            return;
        }
        // Removing the entry means a duplicate reply for the same id finds nothing and is ignored.
        Pending request = pending.remove(reply.requestId());
        if (request == null || request.connection() != connection)
            return;
        complete(request.context(),
                reply.status() == 0 ? "SUCCESS" : "REJECTED");
        // Only rejections with a non-blank message are shown to the player; success is silent.
        if (reply.status() != 0 && !reply.message().isBlank())
            player.sendSystemMessage(Component.literal(reply.message()));
    }

    /**
     * Runs per client tick: with no player or payload it drops all state, otherwise it expires old
     * requests and keeps menuState in step with the open menu.
     */
    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || RecipeCompatClient.data == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        pending.entrySet().removeIf(entry -> {
            Pending request = entry.getValue();
            // Requests up to 5 seconds (5,000,000,000 ns) old are kept; an older one is completed
            // as rejected and removed, with no resend.
            if (now - request.sentAt() <= 5_000_000_000L)
                return false;
            complete(request.context(), "REJECTED");
            RecipeCompatClient.LOG.warn("Recipe transfer {} timed out; not automatically retried",
                    entry.getKey());
            return true;
        });
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        // Opening another menu or receiving a new payload generation invalidates the stored state,
        // and queryAt = 0 forces an immediate re-query below.
        if (menu != queriedContainer || queryGeneration != RecipeCompatClient.data.generation()) {
            queriedContainer = menu;
            queriedMenu = menu.containerId;
            menuState = null;
            queryAt = 0;
            queryGeneration = RecipeCompatClient.data.generation();
        }
        // Queries are throttled to one per 500 ms while no state reply has arrived, and sent only
        // if the request packet type can currently be sent.
        if (menuState == null && now - queryAt > 500_000_000L
                && CompatPackets.canSend(RecipeTransferRequest.TYPE)) {
            queryAt = now;
            // Mode 2 is a menu query; send does not put it in pending, and its reply is matched
            // through queryId in receive.
            queryId = send(menu, (byte) 2,
                    Identifier.fromNamespaceAndPath("daldevel", "menu"), false,
                    new int[0]);
        }
    }

    /**
     * Completes every pending request as rejected, then returns all query state to its initial
     * values.
     */
    static void reset() {
        pending.values().forEach(entry -> complete(entry.context(), "REJECTED"));
        pending.clear();
        menuState = null;
        queriedMenu = -1;
        queriedContainer = null;
        queryAt = 0;
        queryId = 0;
        queryGeneration = 0;
    }

    /**
     * True only while the menu is open and the latest accepted state reply for that exact
     * container id marks it as a pot under the current payload nonce.
     */
    public static boolean isCookingPotMenu(AbstractContainerMenu menu) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.containerMenu == menu
                && queriedContainer == menu && RecipeCompatClient.data != null && menuState != null
                && menuState.pot() && menuState.menuId() == menu.containerId
                && menuState.nonce() == RecipeCompatClient.data.nonce();
    }

    public static void register(IRecipeTransferRegistration registry) {
        IRecipeTransferHandlerHelper helper = registry.getTransferHelper();
        registry.addRecipeTransferHandler(
                new Crafting<>(CraftingMenu.class, MenuType.CRAFTING, helper), RecipeTypes.CRAFTING);
        // A null menu type becomes Optional.empty in getMenuType, so this handler is matched by
        // container class alone.
        registry.addRecipeTransferHandler(new Crafting<>(InventoryMenu.class, null, helper),
                RecipeTypes.CRAFTING);
        registry.addRecipeTransferHandler(new Pot(helper), DaldeVelJeiPlugin.POT);
    }

    private static IRecipeTransferError error(IRecipeTransferHandlerHelper helper, String message) {
        return helper.createUserErrorWithTooltip(Component.literal(message));
    }

    private static boolean supported() {
        return RecipeCompatClient.data != null
                && CompatPackets.canSend(RecipeTransferRequest.TYPE);
    }

    /**
     * Resolves RecipeTransferResult and completeRecipeTransfer by reflection; any failure,
     * including a missing class, method or enum constant, is logged and otherwise ignored.
     */
    private static void complete(Object context, String result) {
        if (context == null)
            return;
        try {
            Class<?> type = Class.forName("mezz.jei.api.recipe.transfer.RecipeTransferResult");
            Enum<?> value = Enum.valueOf(type.asSubclass(Enum.class), result);
            context.getClass().getMethod("completeRecipeTransfer", type).invoke(context, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            RecipeCompatClient.LOG.warn("Recipe transfer completion is unavailable on this JEI");
        }
    }

    /**
     * Returns the new request id, or -1 when no payload is loaded. The menu's state id travels
     * with the request.
     */
    private static int send(AbstractContainerMenu menu, byte mode, Identifier recipe,
            boolean fillAll, int[] sources) {
        RecipeCompatPayload data = RecipeCompatClient.data;
        if (data == null)
            return -1;
        int request = ++nextRequest;
        CompatPackets.send(new RecipeTransferRequest(data.nonce(), data.generation(), request,
                menu.containerId, menu.getStateId(), mode, recipe, fillAll, sources));
        // Only transfers (modes 0 and 1) are tracked for replies and timeout.
        if (mode != 2)
            pending.put(request, new Pending(null, System.nanoTime(), Minecraft.getInstance().getConnection()));
        return request;
    }

    /**
     * Reads the string stored under the custom-data key; null when the stack has no custom data or
     * the value is not a string tag.
     */
    private static String ceId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null
                : data.copyTag().get("craftengine:id") instanceof StringTag id ? id.value() : null;
    }

    /**
     * Same item and same custom id string, with two nulls counting as equal; other components and
     * the count are not compared.
     */
    private static boolean matches(ItemStack required, ItemStack stack) {
        return !stack.isEmpty() && required.getItem() == stack.getItem()
                && Objects.equals(ceId(required), ceId(stack));
    }

    /**
     * Collects menu slot indices backed by player inventory positions 0 to 35 that the player may
     * take from.
     */
    private static List<Integer> inventorySlots(AbstractContainerMenu menu, Player player) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot.container == player.getInventory() && slot.getContainerSlot() >= 0
                    && slot.getContainerSlot() < 36 && slot.mayPickup(player)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Returns an array of outputs entries mapping each requirement target to a source slot index
     * (-1 where unused), or null if not even one item per requirement can be supplied.
     */
    private static int[] select(AbstractContainerMenu menu, List<Integer> slots,
            List<Required> required, int outputs, boolean fill) {
        int[] result = new int[outputs];
        Arrays.fill(result, -1);
        List<Available> availability = new ArrayList<>();
        // The LinkedHashSet drops repeated slot indices while keeping their order, so a slot is
        // never counted twice and the first source stays stable.
        for (int source : new LinkedHashSet<>(slots)) {
            ItemStack stack = menu.getSlot(source).getItem();
            if (stack.isEmpty())
                continue;
            int existing = -1;
            for (int i = 0; i < availability.size(); i++)
                if (ItemStack.isSameItemSameComponents(stack, availability.get(i).stack())) {
                    existing = i;
                    break;
                }
            if (existing < 0)
                availability.add(new Available(source, stack, stack.getCount()));
            else {
                Available current = availability.get(existing);
                availability.set(existing, new Available(current.source(), current.stack(),
                        current.count() + stack.getCount()));
            }
        }
        // Larger stocks come first, so the search tries the fullest sources first.
        availability.sort(Comparator.comparingInt(Available::count).reversed());
        List<Required> ordered = new ArrayList<>(required);
        // Requirements with fewer matching stocks go first, so the search fails early on the most
        // constrained input.
        ordered.sort(Comparator.comparingLong((Required item) -> availability.stream()
                .filter(entry -> item.alternatives().stream()
                        .anyMatch(alternative -> matches(alternative, entry.stack())))
                .count()));
        // Per-slot amount cap: 1 normally, up to 64 when filling, and never above total stock
        // divided by the number of requirements. For example, 10 sticks for two stick slots with
        // fill gives min(64, 10 / 2) = 5.
        int amount = Math.min(fill ? 64 : 1,
                availability.stream().mapToInt(Available::count).sum() / Math.max(1, required.size()));
        // Narrows the cap to the best single matching stock per requirement, capped at its max
        // stack size; a requirement with no match drives it to 0 and the search never runs.
        for (Required need : ordered)
            amount = Math.min(amount,
                    availability.stream()
                            .filter(entry -> need.alternatives().stream()
                                    .anyMatch(alternative -> matches(alternative, entry.stack())))
                            .mapToInt(entry -> Math.min(entry.count(),
                                    entry.stack().getMaxStackSize()))
                            .max().orElse(0));
        int[] budget = {0};
        // Tries the largest amount first and steps down, each try starting from the full counts
        // and a fresh step budget.
        for (; amount >= 1; amount--) {
            budget[0] = 0;
            if (assign(availability, ordered, 0, amount,
                    availability.stream().mapToInt(Available::count).toArray(), result, budget))
                return result;
        }
        return null;
    }

    // Backtracking search assigning a source stack to each requirement; gives up after a fixed step budget.
    private static boolean assign(List<Available> availability, List<Required> required,
            int index, int amount, int[] remaining, int[] result, int[] budget) {
        if (index == required.size())
            return true;
        // The 20,000-step budget is shared across the whole search for one amount, bounding the
        // work on large inventories.
        if (++budget[0] > 20_000)
            return false;
        Required need = required.get(index);
        for (int i = 0; i < availability.size(); i++) {
            Available entry = availability.get(i);
            // A stock is usable when it still holds amount items, amount fits in one stack, and it
            // matches an alternative.
            if (remaining[i] < amount || amount > entry.stack().getMaxStackSize()
                    || need.alternatives().stream()
                            .noneMatch(alternative -> matches(alternative, entry.stack())))
                continue;
            remaining[i] -= amount;
            result[need.target()] = entry.source();
            if (assign(availability, required, index + 1, amount, remaining, result, budget))
                return true;
            // Undoes the reservation before trying the next stock for this requirement.
            remaining[i] += amount;
        }
        // Clears this target on failure so an abandoned branch leaves no stale source behind.
        result[need.target()] = -1;
        return false;
    }

    /**
     * Crafting-table and 2x2 inventory handler; the grid width comes from the menu class.
     */
    private static final class Crafting<C extends AbstractContainerMenu>
            implements IRecipeTransferHandler<C, RecipeHolder<CraftingRecipe>> {
        private final Class<C> container;
        private final MenuType<C> menuType;
        private final IRecipeTransferHandlerHelper helper;

        Crafting(Class<C> container, MenuType<C> menuType, IRecipeTransferHandlerHelper helper) {
            this.container = container;
            this.menuType = menuType;
            this.helper = helper;
        }

        @Override
        public Class<C> getContainerClass() {
            return container;
        }

        @Override
        public Optional<MenuType<C>> getMenuType() {
            return Optional.ofNullable(menuType);
        }

        @Override
        public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public IRecipeTransferError transferRecipe(C menu, RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView slots, Player player, boolean fill, boolean apply) {
            return perform(menu, recipe, slots, player, fill, apply);
        }

        private IRecipeTransferError perform(C menu, RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView slots, Player player, boolean fill, boolean apply) {
            // Every user error is raised before any packet is sent, so a refused transfer leaves
            // the server untouched.
            if (!supported())
                return error(helper, "服务器尚未启用 DaldeVel 配方填充");
            if (!menu.getCarried().isEmpty())
                return error(helper, "请先放下鼠标上的物品");
            // In both vanilla menus slot 0 is the result and the grid slots follow from 1, which
            // the sources loop below relies on.
            boolean player2x2 = menu instanceof InventoryMenu;
            int width = player2x2 ? 2 : 3;
            int capacity = width * width;
            List<Required> requirements = new ArrayList<>();
            List<IRecipeSlotView> inputs = slots.getSlotViews(RecipeIngredientRole.INPUT);
            // A shaped recipe wider or taller than two cannot fit the player grid.
            if (player2x2 && recipe.value() instanceof ShapedRecipe shaped
                    && (shaped.getWidth() > 2 || shaped.getHeight() > 2))
                return error(helper, "这个配方需要打开工作台");
            // For the 3x3 table, input view i maps straight to grid position i; empty views
            // produce no requirement.
            if (!player2x2) {
                if (inputs.size() > 9)
                    return helper.createInternalError();
                for (int i = 0; i < inputs.size(); i++) {
                    List<ItemStack> alternatives = inputs.get(i).getItemStacks().toList();
                    if (!alternatives.isEmpty())
                        requirements.add(new Required(i, alternatives));
                }
            } else if (recipe.value() instanceof ShapedRecipe || recipe.value() instanceof JeiShapedRecipe) {
                // Shift the shaped pattern to the top-left corner of the 2x2 grid
                List<Integer> used = new ArrayList<>();
                for (int i = 0; i < inputs.size(); i++)if (!inputs.get(i).isEmpty())used.add(i);
                if (used.isEmpty())return helper.createInternalError();
                // Example: inputs at 4, 5, 7 and 8 give minX = 1 and minY = 1, so view 4 lands at
                // target 0 and view 8 at (1, 1), target 3.
                int minX=used.stream().mapToInt(i->i%3).min().orElse(0);
                int minY=used.stream().mapToInt(i->i/3).min().orElse(0);
                for(int input:used){
                    int x=input%3-minX,y=input/3-minY;
                    if(x>=2||y>=2)return error(helper,"这个配方需要打开工作台");
                    requirements.add(new Required(y*2+x,inputs.get(input).getItemStacks().toList()));
                }
            } else {
                // Shapeless recipes take positions 0, 1, 2 and so on in order; more than four
                // ingredients need the table.
                for (IRecipeSlotView slot : inputs)
                    if (!slot.isEmpty())
                        requirements.add(new Required(requirements.size(), slot.getItemStacks().toList()));
                if (requirements.size() > 4)
                    return error(helper, "这个配方需要打开工作台");
            }
            if (requirements.isEmpty())
                return helper.createInternalError();
            List<Integer> sources = inventorySlots(menu, player);
            // Items already in the grid count as sources too, so a refill can reuse them.
            for (int i = 1; i <= capacity; i++)
                sources.add(i);
            int[] selected = select(menu, sources, requirements, capacity, fill);
            if (selected == null)
                return error(helper, "缺少配方材料");
            // With apply false JEI is only checking whether a transfer is possible, so nothing is
            // sent.
            if (apply)
                send(menu, (byte) 0, DaldeVelJeiPlugin.serverRecipeId(recipe.id().identifier()),
                        fill, selected);
            return null;
        }
    }

    /**
     * Handler for any ChestMenu, usable only once the server has identified the open menu as a
     * pot.
     */
    private static final class Pot implements IRecipeTransferHandler<ChestMenu, RecipeCompatPayload.Pot> {
        private final IRecipeTransferHandlerHelper helper;

        Pot(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<ChestMenu> getContainerClass() {
            return ChestMenu.class;
        }

        @Override
        public Optional<MenuType<ChestMenu>> getMenuType() {
            return Optional.empty();
        }

        @Override
        public IRecipeType<RecipeCompatPayload.Pot> getRecipeType() {
            return DaldeVelJeiPlugin.POT;
        }

        @Override
        public IRecipeTransferError transferRecipe(ChestMenu menu, RecipeCompatPayload.Pot recipe,
                IRecipeSlotsView slots, Player player, boolean fill, boolean apply) {
            return perform(menu, recipe, player, fill, apply);
        }

        private IRecipeTransferError perform(ChestMenu menu, RecipeCompatPayload.Pot pot, Player player,
                boolean fill, boolean apply) {
            if (!supported())
                return error(helper, "服务器尚未启用 DaldeVel 配方填充");
            // Requires a state reply for this exact container, which tick requests after the menu
            // opens.
            if (menuState == null || !menuState.pot() || menuState.menuId() != menu.containerId
                    || queriedContainer != menu)
                return error(helper, "请先打开农夫乐事厨锅");
            if (!menu.getCarried().isEmpty())
                return error(helper, "请先放下鼠标上的物品");
            List<Integer> sources = inventorySlots(menu, player);
            // Slot indices from the server are bounded by the menu size before use; negative ones
            // are not filtered.
            for (int slot : menuState.inputSlots())
                if (slot < menu.slots.size())
                    sources.add(slot);
            for (int slot : menuState.containerSlots())
                if (slot < menu.slots.size())
                    sources.add(slot);
            List<Required> requirements = new ArrayList<>();
            for (List<ItemStack> ingredient : pot.ingredients())
                requirements.add(new Required(requirements.size(), ingredient));
            // The serving container, when the recipe names one, is one more required item.
            if (!pot.container().isEmpty())
                requirements.add(new Required(requirements.size(), List.of(pot.container())));
            // select serves here only as an availability check with fill off; its slot mapping is
            // discarded.
            if (select(menu, sources, requirements, requirements.size(), false) == null)
                return error(helper, "缺少厨锅材料或餐具");
            if (apply)
                send(menu, (byte) 1, pot.id(), fill, new int[0]);
            return null;
        }
    }
}
