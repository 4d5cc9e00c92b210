/*
 * Binds BookmarkClickListener to a new BookmarkOpenOnClickListener for injection into
 * BookmarkFragment. complete = false lets BookmarkFragment's other dependencies come from other
 * modules.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.Module;
import dagger.Provides;

import net.cynelin.pagetoflip.bookmark.BookmarkClickListener;
import net.cynelin.pagetoflip.bookmark.BookmarkFragment;
import net.cynelin.pagetoflip.bookmark.BookmarkOpenOnClickListener;

@Module(injects = BookmarkFragment.class, complete = false)
public class BookmarkClickModule implements BookmarkClickModuleInterface
{
	@Provides
	public BookmarkClickListener provideBookmarkClickListener()
	{
		return new BookmarkOpenOnClickListener();
	}
}
