package net.cynelin.pagetoflip.dagger;

import dagger.Module;
import dagger.Provides;

import net.cynelin.pagetoflip.BrowserComponentProvider;
import net.cynelin.pagetoflip.BrowserFragment;

/**
 * complete = false lets BrowserFragment's other dependencies come from other modules.
 */
@Module(injects = BrowserFragment.class, complete = false)
public class BrowserComponentProviderModule implements BrowserComponentProviderModuleInterface
{
	@Provides
	public BrowserComponentProvider provideBrowserComponentProvider()
	{
		// A fresh instance per injection, since the binding is not a singleton.
		return new BrowserComponentProvider();
	}
}
