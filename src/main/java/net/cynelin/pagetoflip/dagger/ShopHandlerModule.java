/*
 * Binds ShopHandler to a new instance for injection into ArticlesFragment. complete = false allows
 * unresolved dependencies.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.Module;
import dagger.Provides;

import net.cynelin.pagetoflip.ArticlesFragment;
import net.cynelin.pagetoflip.ShopHandler;

@Module(injects = ArticlesFragment.class, complete = false)
public class ShopHandlerModule implements ShopHandlerModuleInterface
{
	@Provides
	public ShopHandler provideShopHandler()
	{
		return new ShopHandler();
	}
}
