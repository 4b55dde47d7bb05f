/*
 * Redirects the setTopRight call in reHint for the inventory-profiles sorting buttons. When
 * ServerScope is active and the widget's container is a cooking pot menu, the x coordinate passed
 * to setTopRight is reduced by 19 pixels. In every other case the coordinates pass through
 * unchanged.
 */
package cn.daldevel.recipecompat.mixin;

import cn.daldevel.recipecompat.DaldeVelTransferHandlers;
import com.renroren.mcvaddon.ServerScope;

import org.anti_ad.mc.common.gui.layout.WidgetExtensionsKt;
import org.anti_ad.mc.common.gui.widgets.Widget;
import org.anti_ad.mc.ipnext.gui.inject.SortingButtonCollectionWidget;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "org.anti_ad.mc.ipnext.gui.inject.SortingButtonCollectionWidget$InitWidgets", remap = false)
public abstract class InventoryProfilesPotMixin {
	/**
	 * Outer-instance field of the inner InitWidgets class. It is used to reach the container the
	 * buttons belong to.
	 */
	@Shadow
	@Final
	private SortingButtonCollectionWidget this$0;

	@Redirect(method = "reHint", at = @At(value = "INVOKE", target = "Lorg/anti_ad/mc/common/gui/layout/WidgetExtensionsKt;setTopRight(Lorg/anti_ad/mc/common/gui/widgets/Widget;II)V"))
	private void daldevel$potButtonRow(Widget button, int x, int y) {
		if (ServerScope.active() && DaldeVelTransferHandlers.isCookingPotMenu(this$0.getContainer())) {
			// Only x changes. The button and y go to the original call unchanged.
			x -= 19;
		}
		WidgetExtensionsKt.setTopRight(button, x, y);
	}
}
