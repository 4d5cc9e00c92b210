/*
 * Describes BookmarkClickModule to Dagger's object graph. It names BookmarkFragment as the
 * injection target, creates the module, and registers one binding that serves
 * BookmarkClickListener by calling the module's provider method.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class BookmarkClickModule$$ModuleAdapter extends ModuleAdapter<BookmarkClickModule> {
  /**
   * The "members/" prefix marks a key for field injection into BookmarkFragment, not for providing
   * it.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.bookmark.BookmarkFragment" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public BookmarkClickModule$$ModuleAdapter() {
    // The flags match the module annotation: not overriding, incomplete so unresolved dependencies
    // are allowed, and not a library.
    super(net.cynelin.pagetoflip.dagger.BookmarkClickModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override public BookmarkClickModule newModule() {
    return new BookmarkClickModule();
  }

  @Override public void getBindings(BindingsGroup map, BookmarkClickModule module) {
    // The binding key is the fully qualified type name, which injection points use to find it.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.bookmark.BookmarkClickListener", new ProvideBookmarkClickListenerProvidesAdapter(module));
  }

  /**
   * {@code @Provides net.cynelin.pagetoflip.bookmark.BookmarkClickListener
   * BookmarkClickModule.provideBookmarkClickListener()}
   */
  public static final class ProvideBookmarkClickListenerProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.bookmark.BookmarkClickListener>
      implements Provider<net.cynelin.pagetoflip.bookmark.BookmarkClickListener> {
    private final BookmarkClickModule module;

    public ProvideBookmarkClickListenerProvidesAdapter(BookmarkClickModule module) {
      // false marks the binding as not a singleton, so each get() calls the module again and
      // returns a new listener.
      super("net.cynelin.pagetoflip.bookmark.BookmarkClickListener", false, "net.cynelin.pagetoflip.dagger.BookmarkClickModule", "provideBookmarkClickListener");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.bookmark.BookmarkClickListener get() {
      return module.provideBookmarkClickListener();
    }
  }
}
