// Stand-in for JEI's runtime with its registrations and helpers in one object: it really holds, hides, unhides and
// looks up recipes and categories (focus lookups go through each category's layout and ItemStackHelper's uids), keeps
// catalysts and transfer handlers, and has JEI's vanilla categories. Host-side methods show a recipe and press its
// transfer ("+") button.
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.helpers.IModIdHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IJeiFuelingRecipe;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.transfer.RecipeTransferErrorTooltip;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;

public final class JeiRuntime implements IJeiRuntime, IRecipeManager, IIngredientManager, IJeiHelpers, IFocusFactory,
        IGuiHelper, IModIdHelper, IRecipeCategoryRegistration, IRecipeCatalystRegistration, IRecipeTransferRegistration,
        IRecipeTransferHandlerHelper {
    private record Handler(IRecipeTransferHandler<?, ?> handler, IRecipeType<?> type) {
    }

    private record Typed<V>(IIngredientType<V> getType, V getIngredient) implements ITypedIngredient<V> {
    }

    private record Focus<V>(ITypedIngredient<V> getTypedValue, RecipeIngredientRole getRole) implements IFocus<V> {
    }

    private final ItemStackHelper uids = new ItemStackHelper();
    private final IRecipesGui recipesGui = new IRecipesGui() {
    };
    private final Map<Identifier, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<Identifier, List<Object>> recipes = new HashMap<>();
    private final Set<Object> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Identifier> hiddenCategories = new HashSet<>();
    private final Map<Identifier, List<ItemStack>> catalysts = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<ItemStack> ingredients = new ArrayList<>();

    public JeiRuntime() {
        addRecipeCategories(vanilla(RecipeTypes.CRAFTING, (b, r) -> holder(b, r, true)),
                vanilla(RecipeTypes.SMELTING, (b, r) -> holder(b, r, false)),
                vanilla(RecipeTypes.SMOKING, (b, r) -> holder(b, r, false)),
                vanilla(RecipeTypes.BLASTING, (b, r) -> holder(b, r, false)),
                vanilla(RecipeTypes.CAMPFIRE_COOKING, (b, r) -> holder(b, r, false)),
                vanilla(RecipeTypes.COMPOSTING, (b, r) -> b.addInputSlot(0, 0).addItemStacks(r.getInputs())),
                vanilla(RecipeTypes.SMELTING_FUEL, (JeiRuntime::fuel)),
                vanilla(RecipeTypes.SMOKING_FUEL, (JeiRuntime::fuel)),
                vanilla(RecipeTypes.BLASTING_FUEL, (JeiRuntime::fuel)));
    }

    // ---- host side

    /** Host side: the recipe screen shows one recipe: the category title, the text it draws, its slots' tooltips. */
    public <T> List<String> show(IRecipeType<T> type, T recipe) {
        IRecipeCategory<T> category = category(type);
        Layout layout = layout(category, recipe);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        category.draw(recipe, layout, graphics, 0, 0);
        List<String> lines = new ArrayList<>(List.of(category.getTitle().getString()));
        graphics.drawn.forEach(text -> lines.add(text.text()));
        for (Slot slot : layout.slots)
            for (IRecipeSlotRichTooltipCallback callback : slot.tooltips)
                callback.onRichTooltip(slot, line -> lines.add(line.getString()));
        return lines;
    }

    /** Host side: JEI asks the transfer handler of the open menu about a recipe (doTransfer: the "+" was pressed). */
    @SuppressWarnings("unchecked")
    public <R> IRecipeTransferError transfer(AbstractContainerMenu menu, IRecipeType<R> type, R recipe, Player player, boolean maxTransfer, boolean doTransfer) {
        for (Handler entry : handlers) {
            var handler = (IRecipeTransferHandler<AbstractContainerMenu, R>) entry.handler();
            if (entry.type().getUid().equals(type.getUid()) && handler.getContainerClass().isInstance(menu)
                    && handler.getMenuType().map(t -> t == menu.getType()).orElse(true))
                return handler.transferRecipe(menu, recipe, layout(category(type), recipe), player, maxTransfer, doTransfer);
        }
        throw new IllegalStateException("No transfer handler for " + menu.getClass().getSimpleName() + " / " + type.getUid());
    }

    // ---- registration

    @Override public IJeiHelpers getJeiHelpers() { return this; }

    @Override public void addRecipeCategories(IRecipeCategory<?>... added) {
        for (IRecipeCategory<?> category : added) {
            if (categories.putIfAbsent(category.getRecipeType().getUid(), category) != null)
                throw new IllegalArgumentException("Duplicate recipe category " + category.getRecipeType().getUid());
        }
    }

    @Override public void addCraftingStation(IRecipeType<?> type, ItemLike... stations) {
        for (ItemLike station : stations) addCraftingStation(type, new ItemStack(station));
    }

    @Override public void addCraftingStation(IRecipeType<?> type, ItemStack... stations) {
        catalysts.computeIfAbsent(type.getUid(), k -> new ArrayList<>()).addAll(List.of(stations));
    }

    @Override public IRecipeTransferHandlerHelper getTransferHelper() { return this; }

    @Override public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, IRecipeType<R> type) {
        handlers.add(new Handler(handler, type));
    }

    @Override public IRecipeTransferError createInternalError() {
        return new RecipeTransferErrorTooltip(IRecipeTransferError.Type.INTERNAL, Component.empty());
    }

    @Override public IRecipeTransferError createUserErrorWithTooltip(Component message) {
        return new RecipeTransferErrorTooltip(IRecipeTransferError.Type.USER_FACING, message);
    }

    // ---- runtime and helpers

    @Override public IRecipeManager getRecipeManager() { return this; }

    @Override public IIngredientManager getIngredientManager() { return this; }

    @Override public IRecipesGui getRecipesGui() { return recipesGui; }

    @Override public IGuiHelper getGuiHelper() { return this; }

    @Override public IFocusFactory getFocusFactory() { return this; }

    @Override public IModIdHelper getModIdHelper() { return this; }

    /**
     * Always true in this stub; in JEI it follows the user's config setting.
     */
    @Override public boolean isDisplayingModNameEnabled() { return true; }

    /**
     * Gives the id unchanged, unlike JEI, which returns the mod's formatted display name.
     */
    @Override public String getFormattedModNameForModId(String modId) { return modId; }

    @Override public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        return new Focus<>(new Typed<>(type, ingredient), role);
    }

    /**
     * The arrow keeps JEI's 24x17 size but draws nothing in this stub, unlike JEI, which paints
     * the arrow texture.
     */
    @Override public IDrawable getRecipeArrow() {
        return new IDrawable() {
            @Override public int getWidth() { return 24; }
            @Override public int getHeight() { return 17; }
            @Override public void draw(GuiGraphicsExtractor graphics, int x, int y) { }
        };
    }

    @Override public Collection<ItemStack> getAllItemStacks() { return List.copyOf(ingredients); }

    /**
     * Only ItemStack values are kept and the type is ignored, while JEI accepts any registered
     * ingredient type.
     */
    @Override public <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> added) {
        added.forEach(value -> { if (value instanceof ItemStack stack) ingredients.add(stack); });
    }

    @Override public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> removed) {
        ingredients.removeIf(stack -> removed.stream().anyMatch(value -> value instanceof ItemStack other && ItemStack.isSameItemSameComponents(stack, other)));
    }

    // ---- recipe manager

    @Override public <T> void addRecipes(IRecipeType<T> type, List<T> added) {
        category(type);
        for (T recipe : added)
            if (!type.getRecipeClass().isInstance(recipe)) throw new IllegalArgumentException("Not a " + type.getUid() + " recipe: " + recipe);
        recipes.computeIfAbsent(type.getUid(), k -> new ArrayList<>()).addAll(added);
    }

    @Override public <T> IRecipeLookup<T> createRecipeLookup(IRecipeType<T> type) {
        return new Lookup<>(type, List.of(), false);
    }

    @Override public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new CategoriesLookup(List.of());
    }

    /**
     * The type is ignored here and hiding goes by object identity across all types, while JEI
     * keeps hidden recipes per recipe type.
     */
    @Override public <T> void hideRecipes(IRecipeType<T> type, Collection<T> recipes) { hidden.addAll(recipes); }

    @Override public <T> void unhideRecipes(IRecipeType<T> type, Collection<T> recipes) { recipes.forEach(hidden::remove); }

    @Override public void hideRecipeCategory(IRecipeType<?> type) { hiddenCategories.add(type.getUid()); }

    @Override public void unhideRecipeCategory(IRecipeType<?> type) { hiddenCategories.remove(type.getUid()); }

    private final class Lookup<T> implements IRecipeLookup<T> {
        private final IRecipeType<T> type;
        private final List<IFocus<?>> focuses;
        private final boolean includeHidden;

        Lookup(IRecipeType<T> type, List<IFocus<?>> focuses, boolean includeHidden) {
            this.type = type;
            this.focuses = focuses;
            this.includeHidden = includeHidden;
        }

        @Override public IRecipeLookup<T> limitFocus(Collection<? extends IFocus<?>> added) { return new Lookup<>(type, List.copyOf(added), includeHidden); }

        @SuppressWarnings("unchecked")
        @Override public Stream<T> get() {
            if (!includeHidden && hiddenCategories.contains(type.getUid())) return Stream.empty();
            IRecipeCategory<T> category = category(type);
            return List.copyOf(recipes.getOrDefault(type.getUid(), List.of())).stream().map(recipe -> (T) recipe)
                    .filter(recipe -> includeHidden || !hidden.contains(recipe))
                    .filter(recipe -> focuses.isEmpty() || matches(layout(category, recipe), focuses));
        }
    }

    private final class CategoriesLookup implements IRecipeCategoriesLookup {
        private final List<IFocus<?>> focuses;

        CategoriesLookup(List<IFocus<?>> focuses) {
            this.focuses = focuses;
        }

        @Override public IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> added) { return new CategoriesLookup(List.copyOf(added)); }

        @Override public Stream<IRecipeCategory<?>> get() {
            return List.copyOf(categories.values()).stream().filter(category -> hasRecipes(category, focuses));
        }
    }

    private <T> boolean hasRecipes(IRecipeCategory<T> category, List<IFocus<?>> focuses) {
        boolean station = focuses.stream().anyMatch(f -> f.getRole() == RecipeIngredientRole.CRAFTING_STATION
                && catalysts.getOrDefault(category.getRecipeType().getUid(), List.of()).stream().anyMatch(s -> same(s, f)));
        return station || new Lookup<>(category.getRecipeType(), focuses, false).get().findAny().isPresent();
    }

    private boolean matches(Layout layout, List<IFocus<?>> focuses) {
        return focuses.stream().anyMatch(focus -> layout.slots.stream().anyMatch(slot -> slot.role == focus.getRole()
                && slot.stacks.stream().anyMatch(stack -> same(stack, focus))));
    }

    private boolean same(ItemStack stack, IFocus<?> focus) {
        return focus.getTypedValue().getIngredient() instanceof ItemStack wanted
                && uids.getUid(stack, UidContext.Recipe).equals(uids.getUid(wanted, UidContext.Recipe));
    }

    @SuppressWarnings("unchecked")
    private <T> IRecipeCategory<T> category(IRecipeType<T> type) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type.getUid());
        if (category == null) throw new IllegalArgumentException("No recipe category registered for " + type.getUid());
        return category;
    }

    private static <T> Layout layout(IRecipeCategory<T> category, T recipe) {
        Layout layout = new Layout();
        // Layouts here always get an empty focus group, while JEI passes the focuses being shown.
        category.setRecipe(layout, recipe, List::of);
        return layout;
    }

    // ---- layout

    private static final class Layout implements IRecipeLayoutBuilder, IRecipeSlotsView {
        final List<Slot> slots = new ArrayList<>();

        /**
         * Slot positions are dropped in this stub; JEI places each slot at x, y.
         */
        @Override public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role);
            slots.add(slot);
            return slot;
        }

        @Override public List<IRecipeSlotView> getSlotViews() { return List.copyOf(slots); }
    }

    private static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        final RecipeIngredientRole role;
        final List<ItemStack> stacks = new ArrayList<>();
        final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        String name;

        Slot(RecipeIngredientRole role) {
            this.role = role;
        }

        @Override public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) { stacks.addAll(added); return this; }

        @Override public IRecipeSlotBuilder add(ItemStack stack) { stacks.add(stack); return this; }

        @Override public IRecipeSlotBuilder setSlotName(String value) { name = value; return this; }

        /**
         * Both backgrounds do nothing in this stub, while JEI draws a slot background.
         */
        @Override public IRecipeSlotBuilder setStandardSlotBackground() { return this; }

        @Override public IRecipeSlotBuilder setOutputSlotBackground() { return this; }

        @Override public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) { tooltips.add(callback); return this; }

        @Override public Stream<ItemStack> getItemStacks() { return stacks.stream().filter(stack -> !stack.isEmpty()); }

        @Override public boolean isEmpty() { return getItemStacks().findAny().isEmpty(); }

        @Override public RecipeIngredientRole getRole() { return role; }

        @Override public Optional<String> getSlotName() { return Optional.ofNullable(name); }
    }

    // ---- JEI's vanilla categories

    private static <T> IRecipeCategory<T> vanilla(IRecipeType<T> type, BiConsumer<IRecipeLayoutBuilder, T> layout) {
        return new IRecipeCategory<>() {
            @Override public IRecipeType<T> getRecipeType() { return type; }
            @Override public Component getTitle() { return Component.translatable("gui.jei.category." + type.getUid().getPath()); }
            @Override public int getWidth() { return 116; }
            @Override public int getHeight() { return 54; }
            // No icon in this stub; JEI's vanilla categories have one.
            @Override public IDrawable getIcon() { return null; }
            @Override public void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses) { layout.accept(builder, recipe); }
        };
    }

    /** A 3x3 grid as JEI's crafting category fills it (shapeless recipes of up to 4 items use the top-left 2x2). */
    private static void holder(IRecipeLayoutBuilder builder, RecipeHolder<?> holder, boolean grid) {
        RecipeDisplay display = holder.value().display().getFirst();
        List<SlotDisplay> cells = display instanceof ShapedCraftingRecipeDisplay shaped ? shaped.ingredients()
                : ((ShapelessCraftingRecipeDisplay) display).ingredients();
        int width = display instanceof ShapedCraftingRecipeDisplay shaped ? shaped.width()
                : cells.size() <= 1 ? 1 : cells.size() <= 4 ? 2 : 3;
        List<List<ItemStack>> inputs = new ArrayList<>();
        for (int i = 0; i < (grid ? 9 : cells.size()); i++) inputs.add(List.of());
        for (int i = 0; i < cells.size(); i++) inputs.set(grid ? i / width * 3 + i % width : i, cells.get(i).resolveForStacks());
        for (int i = 0; i < inputs.size(); i++) builder.addInputSlot(i % 3 * 18, i / 3 * 18).addItemStacks(inputs.get(i));
        builder.addOutputSlot(94, 18).addItemStacks(display.result().resolveForStacks());
    }

    /**
     * Only the fuel items are laid out here; JEI's fuel category also draws the burn time.
     */
    private static void fuel(IRecipeLayoutBuilder builder, IJeiFuelingRecipe recipe) {
        builder.addInputSlot(0, 0).addItemStacks(recipe.getInputs());
    }

}
