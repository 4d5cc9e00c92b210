/*
 * Declares the provider method that BookmarkClickModule implements for the bookmark click
 * listener.
 */
package net.cynelin.pagetoflip.dagger;

import net.cynelin.pagetoflip.bookmark.BookmarkClickListener;

public interface BookmarkClickModuleInterface
{
	BookmarkClickListener provideBookmarkClickListener();
}
