package net.cynelin.pagetoflip.dagger;

import net.cynelin.pagetoflip.BrowserComponentProvider;

/**
 * Contract implemented by BrowserComponentProviderModule for supplying BrowserComponentProvider.
 */
public interface BrowserComponentProviderModuleInterface
{
	BrowserComponentProvider provideBrowserComponentProvider();
}
