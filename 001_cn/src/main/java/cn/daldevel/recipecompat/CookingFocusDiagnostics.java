/*
 * Checks, and logs, whether JEI finds the server-sent cooking recipes when focused on their inputs
 * and outputs, and traces one JEI uses lookup through the recipe GUI. verify runs after
 * registration over all five cooking recipe types. begin opens a per-thread trace for the first
 * input item focus. The hook methods log a stage only when given the same receiver or logic object
 * that trace recorded, and finished closes it. Logging of shown lookups is rate-limited by
 * acquire, whose static budget and timer reset restores.
 */
package cn.daldevel.recipecompat;

import com.renroren.mcvaddon.ServerScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;
import mezz.jei.gui.recipes.lookups.ILookupState;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Exact, bounded JEI cooking focus diagnostics. It never injects or removes recipes. */
public final class CookingFocusDiagnostics {
	/**
	 * Order matters: a Cooking recipe's kind() is used as an index into this list, so kind 0 is
	 * checked against SMELTING, kind 1 against SMOKING, and so on.
	 */
	private static final List<IRecipeType<RecipeCompatPayload.Cooking>> TYPES = List.of(
			DaldeVelJeiPlugin.SMELTING, DaldeVelJeiPlugin.SMOKING, DaldeVelJeiPlugin.CAMPFIRE,
			DaldeVelJeiPlugin.BLASTING, DaldeVelJeiPlugin.SKILLET);
	/**
	 * Admissions left; acquire stops admitting at zero and only reset restores the 32.
	 */
	private static int remaining = 32;
	/**
	 * System.nanoTime value of the last admitted diagnostic; it is only consulted once emitted is
	 * true.
	 */
	private static long lastDiagnostic;
	private static boolean emitted;
	/**
	 * Trace of the lookup currently being shown on this thread; begin sets it, finished or the
	 * next begin clears it, and the hooks read it to decide whether to log.
	 */
	private static final ThreadLocal<GuiTrace> guiTrace = new ThreadLocal<>();

	private record GuiTrace(Object receiver, Object logic, IFocus<?> focus) {
	}

	/**
	 * Clears only the calling thread's trace; traces held by other threads are left in place.
	 */
	static void reset() {
		remaining = 32;
		lastDiagnostic = 0L;
		emitted = false;
		guiTrace.remove();
	}

	/**
	 * Returns true and uses one unit of budget when admitted. Example: a first call at 5e9 ns
	 * passes because emitted is false; a call at 7e9 ns fails since 2e9 < 3e9; one at 8e9 ns
	 * passes, leaving 30.
	 */
	static boolean acquire(long now) {
		// At most one diagnostic every three seconds, with a fixed overall budget.
		if (remaining == 0 || (emitted && now - lastDiagnostic < 3_000_000_000L))
			return false;
		--remaining;
		lastDiagnostic = now;
		emitted = true;
		return true;
	}

	/**
	 * Counts for one type from verify: kind is the TYPES index, inputs counts every input stack
	 * checked, missingCategories adds input and output misses together, and errors counts lookups
	 * that threw.
	 */
	record Summary(int kind, int recipes, int inputs, int missingInputs, int missingOutputs,
			int missingCategories, int errors) {
	}

	/**
	 * Any failure is reduced to its class name in a warning, so a broken diagnostic leaves the
	 * recipes already registered in place.
	 */
	static void registered(IJeiRuntime runtime, RecipeCompatPayload payload) {
		try {
			verify(runtime, payload, message -> RecipeCompatClient.LOG.info("{}", message));
		} catch (RuntimeException | LinkageError failure) {
			RecipeCompatClient.LOG.warn("JEI cooking diagnostic unavailable: {}; registered recipes retained",
					failure.getClass().getSimpleName());
		}
	}

	/**
	 * For each type, every input stack of every recipe of that kind becomes an INPUT focus, and
	 * the recipe must be found by identity (==) in the type's lookup and the type's category in
	 * the category lookup. The result is then checked the same way as an OUTPUT focus. One summary
	 * line per type is always emitted.
	 */
	static List<Summary> verify(IJeiRuntime runtime, RecipeCompatPayload payload, Consumer<String> output) {
		List<Summary> result = new ArrayList<>();
		// Shared across all types, so at most eight detail lines are written per call; later
		// problems still count in the summaries.
		int failures = 0;
		for (int kind = 0; kind < TYPES.size(); ++kind) {
			IRecipeType<RecipeCompatPayload.Cooking> type = TYPES.get(kind);
			int recipes = 0, inputs = 0, missingInputs = 0, missingOutputs = 0, missingCategories = 0, errors = 0;
			for (RecipeCompatPayload.Cooking recipe : payload.cooking()) {
				if (recipe.kind() != kind)
					continue;
				++recipes;
				for (ItemStack input : recipe.inputs()) {
					++inputs;
					try {
						IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory()
								.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, input);
						boolean recipeVisible = runtime.getRecipeManager().createRecipeLookup(type)
								.limitFocus(List.of(focus)).get().anyMatch(found -> found == recipe);
						boolean categoryVisible = runtime.getRecipeManager().createRecipeCategoryLookup()
								.limitFocus(List.of(focus)).get()
								.anyMatch(category -> category.getRecipeType().equals(type));
						if (!recipeVisible)
							++missingInputs;
						if (!categoryVisible)
							++missingCategories;
						// failures only advances when something is missing, because &&
						// short-circuits, so inputs that pass use none of the eight lines.
						if ((!recipeVisible || !categoryVisible) && failures++ < 8)
							output.accept("JEI cooking INPUT diagnostic recipe=" + recipe.id()
									+ " " + identity(input) + " recipeVisible=" + recipeVisible
									+ " categoryVisible=" + categoryVisible);
					} catch (RuntimeException | LinkageError failure) {
						++errors;
						if (failures++ < 8)
							output.accept("JEI cooking INPUT diagnostic recipe=" + recipe.id()
									+ " error=" + failure.getClass().getSimpleName());
					}
				}
				// Output-side misses and errors are counted but never produce a detail line.
				try {
					IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory()
							.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, recipe.result());
					if (runtime.getRecipeManager().createRecipeLookup(type).limitFocus(List.of(focus)).get()
							.noneMatch(found -> found == recipe))
						++missingOutputs;
					if (runtime.getRecipeManager().createRecipeCategoryLookup().limitFocus(List.of(focus))
							.get().noneMatch(category -> category.getRecipeType().equals(type)))
						++missingCategories;
				} catch (RuntimeException | LinkageError failure) {
					++errors;
				}
			}
			Summary summary = new Summary(kind, recipes, inputs, missingInputs, missingOutputs,
					missingCategories, errors);
			result.add(summary);
			output.accept("JEI cooking focus diagnostic type=" + type.getUid() + " " + summary
					+ "; no recipe mutations");
		}
		return List.copyOf(result);
	}

	/**
	 * The trace records null for both receiver and logic, so the later hooks only log when they
	 * are also given null.
	 */
	public static void shown(List<IFocus<?>> focuses) {
		begin(null, null, focuses);
	}

	/**
	 * Clears any previous trace first, so a skipped or failed call never leaves an older trace
	 * active. Nothing more happens unless ServerScope.active() is true, some focus is an INPUT
	 * item-stack focus, and acquire admits.
	 */
	public static void begin(Object receiver, Object logic, List<IFocus<?>> focuses) {
		guiTrace.remove();
		if (!ServerScope.active())
			return;
		boolean targetSeen = false;
		try {
			Optional<IFocus<?>> input = focuses.stream()
					.filter(focus -> focus.getRole() == RecipeIngredientRole.INPUT
							&& focus.getTypedValue().getItemStack().isPresent())
					.findFirst();
			if (input.isEmpty() || !acquire(System.nanoTime()))
				return;
			// Set only after acquire admits, so failures before that stay silent and warnings
			// share the diagnostic rate limit.
			targetSeen = true;
			guiTrace.set(new GuiTrace(receiver, logic, input.get()));
			Optional<IJeiRuntime> runtime = Internal.getOptionalJeiRuntime();
			// receiverCurrent tells whether the traced receiver is the same object as the
			// runtime's recipes GUI.
			observe("show-head", () -> "runtimePresent=" + runtime.isPresent() + " receiverCurrent="
					+ runtime.map(value -> value.getRecipesGui() == receiver).orElse(false));
			runtime.ifPresent(value -> inspect(value, input.get(), RecipeCompatClient.data,
					message -> RecipeCompatClient.LOG.info("{}", message)));
		} catch (RuntimeException | LinkageError failure) {
			if (targetSeen)
				RecipeCompatClient.LOG.warn("JEI uses diagnostic unavailable: {}",
						failure.getClass().getSimpleName());
		}
	}

	/**
	 * Returns the thread's trace only when owner is the same object (==) as its logic or its
	 * receiver, as the flag selects; otherwise null, and callers skip logging.
	 */
	private static GuiTrace trace(Object owner, boolean logic) {
		GuiTrace trace = guiTrace.get();
		return trace != null && (logic ? trace.logic() == owner : trace.receiver() == owner)
				? trace
				: null;
	}

	/**
	 * fields is evaluated inside the try, so a failing lookup logs a warning naming the stage
	 * instead of reaching the hooked caller.
	 */
	private static void observe(String stage, Supplier<String> fields) {
		try {
			RecipeCompatClient.LOG.info("JEI GUI uses diagnostic stage={} {}", stage, fields.get());
		} catch (RuntimeException | LinkageError failure) {
			RecipeCompatClient.LOG.warn("JEI GUI uses diagnostic stage={} unavailable={}", stage,
					failure.getClass().getSimpleName());
		}
	}

	/**
	 * Logs whether the manager given to the logic is the runtime's current one, then repeats the
	 * smoking lookup against that manager with the whole focus group; the line reads like
	 * smoking=2/true categories=4.
	 */
	public static void logicHead(Object receiver, IRecipeManager manager, IFocusGroup focusGroup) {
		if (trace(receiver, true) == null)
			return;
		observe("logic-head", () -> "managerCurrent=" + Internal.getOptionalJeiRuntime()
				.map(runtime -> runtime.getRecipeManager() == manager).orElse(false)
				+ " focuses=" + focusGroup.getAllFocuses().size());
		observe("bound-manager", () -> {
			List<? extends IFocus<?>> focuses = focusGroup.getAllFocuses();
			long recipes = manager.createRecipeLookup(DaldeVelJeiPlugin.SMOKING).limitFocus(focuses)
					.get().count();
			List<IRecipeCategory<?>> categories = manager.createRecipeCategoryLookup()
					.limitFocus(focuses).get().toList();
			return "smoking=" + recipes + "/" + categories.stream().anyMatch(
					category -> category.getRecipeType().equals(DaldeVelJeiPlugin.SMOKING))
					+ " categories=" + categories.size();
		});
	}

	public static void stateHead(Object receiver, ILookupState state, boolean forward) {
		if (trace(receiver, true) != null)
			observe("set-state-head", () -> "categories=" + state.getRecipeCategories().size()
					+ " history=" + forward);
	}

	public static void stateReturned(Object receiver, boolean accepted) {
		if (trace(receiver, true) != null)
			observe("set-state-return", () -> "accepted=" + accepted);
	}

	public static void logicReturned(Object receiver, boolean accepted) {
		if (trace(receiver, true) != null)
			observe("logic-return", () -> "accepted=" + accepted);
	}

	public static void opening(Object receiver, BooleanSupplier visible) {
		if (trace(receiver, false) != null)
			observe("open-head", () -> "isOpen=" + visible.getAsBoolean());
	}

	public static void opened(Object receiver, BooleanSupplier visible) {
		if (trace(receiver, false) != null)
			observe("open-return", () -> "isOpen=" + visible.getAsBoolean());
	}

	/**
	 * Always clears the trace after logging, even if logging threw, so later lookups on this
	 * thread do not match this one.
	 */
	public static void finished(Object receiver, BooleanSupplier visible) {
		if (trace(receiver, false) != null)
			try {
				observe("show-return", () -> "isOpen=" + visible.getAsBoolean());
			} finally {
				guiTrace.remove();
			}
	}

	/**
	 * Writes one line giving, per type, the recipe count under the focus and whether the type's
	 * category appears, e.g. smelting=1/true; a failing type becomes =error:<class> without
	 * stopping the rest. Then lists payload inputs with the same item, ignoring count and
	 * components.
	 */
	static void inspect(IJeiRuntime runtime, IFocus<?> focus, RecipeCompatPayload payload,
			Consumer<String> output) {
		// Precondition: the focus holds an item stack; begin only passes such foci, and any other
		// focus makes this throw.
		ItemStack input = focus.getTypedValue().getItemStack().orElseThrow();
		StringBuilder usageAnswer = new StringBuilder("JEI uses diagnostic ").append(identity(input))
				.append(" generation=").append(payload == null ? -1 : payload.generation());
		for (IRecipeType<RecipeCompatPayload.Cooking> type : TYPES)
			try {
				long count = runtime.getRecipeManager().createRecipeLookup(type).limitFocus(List.of(focus)).get()
						.count();
				boolean category = runtime.getRecipeManager().createRecipeCategoryLookup()
						.limitFocus(List.of(focus)).get()
						.anyMatch(found -> found.getRecipeType().equals(type));
				usageAnswer.append(' ').append(type.getUid().getPath()).append('=').append(count).append('/')
						.append(category);
			} catch (RuntimeException | LinkageError failure) {
				usageAnswer.append(' ').append(type.getUid().getPath()).append("=error:")
						.append(failure.getClass().getSimpleName());
			}
		output.accept(usageAnswer.toString());
		if (payload == null)
			return;
		// candidates is compared before it is incremented, so exactly the first six matching
		// inputs are printed and later matches only raise the counter.
		int candidates = 0;
		for (RecipeCompatPayload.Cooking recipe : payload.cooking())
			for (ItemStack alternative : recipe.inputs())
				if (alternative.is(input.getItem()) && candidates++ < 6)
					output.accept("JEI uses wire candidate recipe=" + recipe.id() + " kind=" + recipe.kind()
							+ " " + identity(alternative));
	}

	/**
	 * Formats the item's registry key and the id from CatalogJeiSupport.id; an id longer than 128
	 * characters or not parseable as an Identifier is written as invalid-identifier, and null as
	 * none.
	 */
	static String identity(ItemStack stack) {
		String custom = CatalogJeiSupport.id(stack);
		if (custom != null && (custom.length() > 128
				|| Identifier.tryParse(custom) == null))
			custom = "invalid-identifier";
		return "item=" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " ce="
				+ (custom == null ? "none" : custom);
	}

	private CookingFocusDiagnostics() {
	}
}
