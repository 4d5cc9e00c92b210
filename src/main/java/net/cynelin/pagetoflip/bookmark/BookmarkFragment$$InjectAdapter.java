/*
 * Dagger binding for BookmarkFragment. attach asks the linker for a provider of
 * BookmarkClickListener and for BaseFragment's members injector. get builds a fragment with the
 * no-argument constructor and injects it. injectMembers sets the listener field and then hands the
 * object to the superclass injector. attach must run before get or injectMembers, because both
 * binding fields stay null until then.
 */
package net.cynelin.pagetoflip.bookmark;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import net.cynelin.pagetoflip.BaseFragment;

public final class BookmarkFragment$$InjectAdapter extends Binding<BookmarkFragment> implements Provider<BookmarkFragment>, MembersInjector<BookmarkFragment> {
  private Binding<BookmarkClickListener> bookmarkClickListener;
  private Binding<BaseFragment> supertype;

  public BookmarkFragment$$InjectAdapter() {
    // The first key serves provide requests and the "members/" key serves injection requests;
    // false marks the binding as not a singleton.
    super("net.cynelin.pagetoflip.bookmark.BookmarkFragment", "members/net.cynelin.pagetoflip.bookmark.BookmarkFragment", false, BookmarkFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bookmarkClickListener = (Binding<BookmarkClickListener>) linker.requestBinding("net.cynelin.pagetoflip.bookmark.BookmarkClickListener", BookmarkFragment.class, getClass().getClassLoader());
    // The "members/" key requests BaseFragment's members injector rather than a provider, so
    // inherited fields are filled too.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/net.cynelin.pagetoflip.BaseFragment", BookmarkFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are needed only for member injection; construction needs nothing, because get uses the
    // plain constructor.
    injectMembersBindings.add(bookmarkClickListener);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BookmarkFragment get() {
    BookmarkFragment result = new BookmarkFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BookmarkFragment object) {
    object.bookmarkClickListener = bookmarkClickListener.get();
    // Subclass fields are set first, then the superclass injector fills the fields BaseFragment
    // declares.
    supertype.injectMembers(object);
  }

}
