/*
 * Overrides the inherited mixin filter so that shouldApplyMixin accepts every target and mixin
 * pair.
 */
package cn.daldevel.recipecompat.mixin;

public final class ClientUiMixinPlugin extends JeiMixinPlugin {
	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return true;
	}
}
