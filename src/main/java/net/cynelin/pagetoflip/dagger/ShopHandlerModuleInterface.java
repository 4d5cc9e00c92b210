/*
 * Declares the provider method that ShopHandlerModule implements for the shop handler.
 */
package net.cynelin.pagetoflip.dagger;

import net.cynelin.pagetoflip.ShopHandler;

public interface ShopHandlerModuleInterface
{
	ShopHandler provideShopHandler();
}
