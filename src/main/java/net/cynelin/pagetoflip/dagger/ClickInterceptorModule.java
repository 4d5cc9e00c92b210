/*
 * Binds ClickInterceptor for field injection into the document download, open and purchase click
 * handlers. complete = false lets those handlers need types bound in other modules.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.Module;
import dagger.Provides;

import net.cynelin.pagetoflip.clickhandlers.ClickInterceptor;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;

@Module(complete = false,
	injects = {
		OnDocumentDownloadClickHandler.class,
		OnDocumentOpenClickHandler.class,
		OnDocumentPurchaseClickHandler.class
	}
)
public class ClickInterceptorModule implements ClickInterceptorModuleInterface
{
	@Provides
	public ClickInterceptor provideClickInterceptor()
	{
		return null;
	}
}
