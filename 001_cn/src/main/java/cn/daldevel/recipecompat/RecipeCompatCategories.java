/*
 * Builds the JEI recipe categories that show server-sent recipe data on the client: one cooking
 * category parameterised by five station kinds, plus pot, cutting, serving and animal-food
 * layouts. Base holds the fixed width, a per-category height, a translated title and a lazily read
 * icon. Each subclass places slots in setRecipe and paints the arrow and labels in draw, using the
 * shared helpers for number formatting, translation keys and grey text. Pot, skillet and cutting
 * station items come from the payload last stored in RecipeCompatClient.data, so they stay empty
 * until that payload arrives and change whenever it is replaced or cleared.
 */
package cn.daldevel.recipecompat;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class RecipeCompatCategories {
    /**
     * Formats with exactly two decimals in the root locale, so the separator is always a dot, then
     * strips trailing zeros and any dangling dot. For example, 1.5 becomes "1.50" and then "1.5",
     * and 10.0 goes from "10.00" to "10." to "10".
     */
    private static String number(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Draws unshadowed text with the client font in opaque dark grey (ARGB 0xFF404040); every
     * label in these categories is drawn through here.
     */
    private static void text(GuiGraphicsExtractor graphics, Component text, int x, int y) {
        graphics.text(Minecraft.getInstance().font, text, x, y, 0xFF404040, false);
    }

    /**
     * All category strings share the jei.daldevel.corn. key prefix. Arguments reach the
     * translation unchanged, so callers pre-format decimals with number().
     */
    private static Component message(String key, Object... arguments) {
        return Component.translatable("jei.daldevel.corn." + key, arguments);
    }

    /**
     * At 20 ticks per second, 72,000 ticks is one hour, and only exact positive multiples of an
     * hour use the hours message. So 144,000 ticks shows 2 hours, 72,001 falls back to seconds as
     * "3600.05", and 200 ticks shows "10".
     */
    private static Component cookingTime(int ticks) {
        return ticks >= 72_000 && ticks % 72_000 == 0
                ? message("time_hours", ticks / 72_000)
                : message("time", number(ticks / 20.0));
    }

    /**
     * The station lookups read the shared payload each time they are called. They return an empty
     * stack before any payload is received and after the client clears it.
     */
    private static ItemStack pot() {
        RecipeCompatPayload value = RecipeCompatClient.data;
        return value == null ? ItemStack.EMPTY : value.potStation();
    }
    private static ItemStack skillet() {
        RecipeCompatPayload value = RecipeCompatClient.data;
        return value == null ? ItemStack.EMPTY : value.skilletStation();
    }
    private static ItemStack cut() {
        RecipeCompatPayload value = RecipeCompatClient.data;
        return value == null ? ItemStack.EMPTY : value.cutStation();
    }

    /**
     * Shared JEI category plumbing; subclasses supply only the slot layout, the drawing and the
     * recipe identifier.
     */
    abstract static class Base<T> implements IRecipeCategory<T> {
        final IGuiHelper gui;
        final IRecipeType<T> type;
        final String title;
        final int height;
        /**
         * Kept as a supplier rather than a stack, so the icon is resolved on each draw and picks
         * up station items that arrive after the category is created.
         */
        final java.util.function.Supplier<ItemStack> icon;

        Base(
                IGuiHelper gui,
                IRecipeType<T> type,
                String title,
                int height,
                java.util.function.Supplier<ItemStack> icon
        ) {
            this.gui = gui;
            this.type = type;
            this.title = title;
            this.height = height;
            this.icon = icon;
        }

        @Override
        public IRecipeType<T> getRecipeType() {
            return type;
        }

        @Override
        public Component getTitle() {
            // title is a key suffix, not display text; it is translated under the shared prefix on
            // every call.
            return message(title);
        }

        @Override
        public int getWidth() {
            // Every category is 180 pixels wide; only the height differs per subclass.
            return 180;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public IDrawable getIcon() {
            return new IDrawable() {
                @Override public int getWidth() { return 16; }
                @Override public int getHeight() { return 16; }
                // An empty stack draws nothing, leaving the 16x16 icon blank until the payload
                // supplies the station.
                @Override public void draw(GuiGraphicsExtractor graphics, int x, int y) {
                    ItemStack stack = icon.get();
                    if (!stack.isEmpty()) graphics.item(stack, x, y);
                }
            };
        }
    }

    /**
     * One class serves five station kinds chosen by kind: 0 furnace, 1 smoker, 2 campfire, 3 blast
     * furnace, 4 skillet.
     */
    static final class Cooking extends Base<RecipeCompatPayload.Cooking> {
        private final int kind;

        Cooking(IGuiHelper gui, IRecipeType<RecipeCompatPayload.Cooking> type, int kind) {
            // kind indexes the title array, so a value outside 0 to 4 throws
            // ArrayIndexOutOfBoundsException here. Within range, 4 takes the skillet from the
            // payload, 0 to 2 map to fixed vanilla blocks, and 3 is reached by the final fallback.
            super(gui, type, new String[]{
                    "smelting", "smoking", "campfire", "blasting", "skillet"
            }[kind], 80, () -> kind == 4 ? RecipeCompatCategories.skillet() : new ItemStack(kind == 0 ? Items.FURNACE
                    : kind == 1 ? Items.SMOKER : kind == 2 ? Items.CAMPFIRE : Items.BLAST_FURNACE));
            this.kind = kind;
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeCompatPayload.Cooking recipe, IFocusGroup focuses) {
            builder.addInputSlot(20, 16).addItemStacks(recipe.inputs())
                    .setSlotName("fd-station/cooking/input").setStandardSlotBackground();
            builder.addOutputSlot(120, 16).add(recipe.result()).setOutputSlotBackground();
            // The station slot takes whatever the icon supplier returns when the layout is built.
            // For the skillet this is empty if no payload has arrived yet.
            builder.addSlot(
                    RecipeIngredientRole.CRAFTING_STATION, 150, 16
            ).add(icon.get()).setStandardSlotBackground();
        }

        @Override
        public void draw(RecipeCompatPayload.Cooking recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            gui.getRecipeArrow().draw(graphics, 72, 16);
            text(graphics, cookingTime(recipe.time()), 5, 43);
            text(graphics, message("experience", number(recipe.experience())), 5, 59);
            // Kind 2 (campfire) and kind 4 (skillet) each replace the generic fuel note with their
            // own message. The extra skillet note at y 70 still fits inside the 80-pixel height.
            text(graphics, message(kind == 2 ? "lit_campfire" : kind == 4 ? "skillet_heat" : "fuel"), 95, 59);
            if (kind == 4) {
                text(graphics, message("skillet_time_note"), 5, 70);
            }
        }

        @Override
        public Identifier getIdentifier(RecipeCompatPayload.Cooking recipe) {
            return recipe.id();
        }
    }

    static final class Pot extends Base<RecipeCompatPayload.Pot> {
        Pot(IGuiHelper gui) {
            super(gui, DaldeVelJeiPlugin.POT, "pot", 108, RecipeCompatCategories::pot);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeCompatPayload.Pot recipe, IFocusGroup focuses) {
            // Inputs fill a three-column grid of 20-pixel cells. Ingredient 4 lands in column 1,
            // row 1, giving x = 26 and y = 28. Slot names carry the index, so each grid position
            // is named separately.
            for (int i = 0; i < recipe.ingredients().size(); i++) {
                builder.addInputSlot(6 + 20 * (i % 3), 8 + 20 * (i / 3))
                        .addItemStacks(recipe.ingredients().get(i))
                        .setSlotName("fd-station/pot/input/" + i)
                        .setStandardSlotBackground();
            }
            // The container slot is added only when the recipe names a container, and it carries
            // its own tooltip.
            if (!recipe.container().isEmpty()) {
                builder.addInputSlot(99, 41).add(recipe.container())
                        .setStandardSlotBackground()
                        .addRichTooltipCallback((view, tooltip) ->
                                tooltip.add(message("container")));
            }
            builder.addOutputSlot(132, 18).add(recipe.result())
                    .setOutputSlotBackground();
            // The station slot is filled from the payload at layout time, so it can be empty, and
            // its tooltip adds the heat message.
            builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 156, 83)
                    .add(RecipeCompatCategories.pot()).setStandardSlotBackground()
                    .addRichTooltipCallback((view, tooltip) ->
                            tooltip.add(message("heat")));
        }

        @Override
        public void draw(RecipeCompatPayload.Pot recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            gui.getRecipeArrow().draw(graphics, 84, 18);
            // Unlike the cooking category, pot time is always shown in seconds, with no hours
            // form.
            text(graphics, message("time", number(recipe.time() / 20.0)), 5, 55);
            text(graphics, message("experience", number(recipe.experience())), 5, 70);
            text(graphics, message("heat_short"), 5, 88);
        }

        @Override
        public Identifier getIdentifier(RecipeCompatPayload.Pot recipe) {
            return recipe.id();
        }
    }

    static final class Cut extends Base<RecipeCompatPayload.Cut> {
        Cut(IGuiHelper gui) {
            super(gui, DaldeVelJeiPlugin.CUT, "cut", 136, RecipeCompatCategories::cut);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeCompatPayload.Cut recipe, IFocusGroup focuses) {
            builder.addInputSlot(6, 25).addItemStacks(recipe.inputs())
                    .setSlotName("fd-station/cut/input").setStandardSlotBackground();
            // Tools use the crafting-station role rather than the input role. Their tooltip
            // reports the recipe's tool damage.
            builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 38, 25)
                    .addItemStacks(recipe.tools()).setSlotName("fd-station/cut/tool").setStandardSlotBackground()
                    .addRichTooltipCallback((view, tooltip) ->
                            tooltip.add(message("tool", recipe.toolDamage())));

            // Results fill a four-column grid starting at x 94: result 5 lands in column 1, row 1,
            // giving x = 114 and y = 45. Each tooltip shows the chance as a percentage, so 0.5
            // displays as "50" and 0.125 as "12.5".
            for (int i = 0; i < recipe.results().size(); i++) {
                RecipeCompatPayload.Result result = recipe.results().get(i);
                builder.addOutputSlot(94 + 20 * (i % 4), 25 + 20 * (i / 4)).add(result.stack())
                        .setSlotName("fd-station/cut/output/" + i).setStandardSlotBackground()
                        .addRichTooltipCallback((view, tooltip) ->
                                tooltip.add(message("chance", number(result.chance() * 100.0))));
            }

            // The cutting station sits in the bottom-right corner of the 136-pixel-high area and
            // is read from the payload at layout time.
            builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 156, 110)
                    .add(RecipeCompatCategories.cut()).setStandardSlotBackground();
        }

        @Override
        public void draw(RecipeCompatPayload.Cut recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            gui.getRecipeArrow().draw(graphics, 62, 25);
            text(graphics, message("tool_label"), 4, 6);
            text(graphics, message("chance_hint"), 4, 108);
            text(graphics, message("tool_short", recipe.toolDamage()), 4, 122);
        }

        @Override
        public Identifier getIdentifier(RecipeCompatPayload.Cut recipe) {
            return recipe.id();
        }
    }

    /**
     * Shows a feast plus a container producing a result; the icon is always a vanilla bowl, never
     * a payload item.
     */
    static final class Serving extends Base<RecipeCompatPayload.Serving> {
        Serving(IGuiHelper gui) {
            super(gui, DaldeVelJeiPlugin.SERVING, "serving", 86,
                    () -> new ItemStack(Items.BOWL));
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeCompatPayload.Serving recipe, IFocusGroup focuses) {
            builder.addInputSlot(8, 13).add(recipe.feast()).setStandardSlotBackground();
            builder.addInputSlot(44, 13).add(recipe.container()).setStandardSlotBackground();
            builder.addOutputSlot(128, 13).add(recipe.result()).setOutputSlotBackground();
        }

        @Override
        public void draw(RecipeCompatPayload.Serving recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            // The literal plus sign sits between the feast slot at x 8 and the container slot at x
            // 44.
            text(graphics, Component.literal("+"), 31, 17);
            gui.getRecipeArrow().draw(graphics, 83, 13);
            text(graphics, message("serve_place"), 4, 43);
            text(graphics, message("serve_bowl"), 4, 57);
            text(graphics, message("serve_portions", recipe.portions()), 4, 71);
        }

        @Override
        public Identifier getIdentifier(RecipeCompatPayload.Serving recipe) {
            return recipe.id();
        }
    }

    static final class AnimalFood extends Base<AnimalFoodPayload.Entry> {
        AnimalFood(IGuiHelper gui) {
            super(gui, DaldeVelJeiPlugin.ANIMAL_FOOD, "animal_food", 78,
                    () -> new ItemStack(Items.WHEAT));
        }

        /**
         * Looks the egg up by path in the minecraft namespace, whatever the animal's own
         * namespace. An animal with path cow maps to minecraft:cow_spawn_egg.
         */
        private static ItemStack icon(AnimalFoodPayload.Entry entry) {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
                    "minecraft", entry.animal().getPath() + "_spawn_egg")));
        }

        /**
         * Uses the standard entity translation key, for example entity.minecraft.cow for that
         * animal.
         */
        private static Component animal(AnimalFoodPayload.Entry entry) {
            return Component.translatable("entity." + entry.animal().getNamespace()
                    + "." + entry.animal().getPath());
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, AnimalFoodPayload.Entry entry, IFocusGroup focuses) {
            builder.addInputSlot(12, 13).add(entry.stack()).setStandardSlotBackground();
            // The animal slot is render-only, so it is displayed without counting as an input or
            // output of the recipe.
            builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 142, 13).add(icon(entry))
                    .setStandardSlotBackground().addRichTooltipCallback((view, tooltip) -> {
                        tooltip.add(animal(entry));
                        tooltip.add(message(entry.action() == 1
                                ? "animal_tame" : "animal_breed"));
                    });
        }

        @Override
        public void draw(AnimalFoodPayload.Entry entry, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            gui.getRecipeArrow().draw(graphics, 78, 13);
            text(graphics, animal(entry), 121, 35);
            // action 1 means taming; any other value is shown as breeding, both in this heading
            // and in the rules note below.
            text(graphics, message(entry.action() == 1
                    ? "animal_tame" : "animal_breed"), 4, 49);
            text(graphics, message(entry.action() == 1
                    ? "animal_no_rice" : "animal_native_rules"), 4, 64);
        }

        @Override
        public Identifier getIdentifier(AnimalFoodPayload.Entry entry) {
            // Identity comes from recipeId here, whereas the other categories use id().
            return entry.recipeId();
        }
    }
}
