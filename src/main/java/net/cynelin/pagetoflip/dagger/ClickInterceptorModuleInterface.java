/*
 * Declares the provider method that ClickInterceptorModule implements for the click interceptor.
 */
package net.cynelin.pagetoflip.dagger;

import net.cynelin.pagetoflip.clickhandlers.ClickInterceptor;

public interface ClickInterceptorModuleInterface
{
	ClickInterceptor provideClickInterceptor();
}
