/*
 * Dagger binding for ArticlesFragment. attach asks the linker for the ShopHandler binding and for
 * the members binding of OverlayContentFragment. getDependencies reports both as member-injection
 * dependencies. get constructs a fragment and then injects it, and injectMembers sets mShopHandler
 * before delegating the superclass fields. attach must run before get or injectMembers, because
 * both binding fields stay null until then.
 */
package net.cynelin.pagetoflip;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import net.cynelin.pagetoflip.menu.OverlayContentFragment;

/**
 * Dagger binding that provides and injects {@link ArticlesFragment}.
 */
@SuppressWarnings("all") // Don't perform code analysis on generated code.
public final class ArticlesFragment$$InjectAdapter extends Binding<ArticlesFragment>
    implements Provider<ArticlesFragment>, MembersInjector<ArticlesFragment> {
  private Binding<ShopHandler> mShopHandler;
  private Binding<OverlayContentFragment> supertype;

  /**
   * Creates a new instance of the binding.
   */
  public ArticlesFragment$$InjectAdapter() {
    super("net.cynelin.pagetoflip.ArticlesFragment", "members/net.cynelin.pagetoflip.ArticlesFragment", false,
        ArticlesFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    this.mShopHandler = (Binding<ShopHandler>) linker
        .requestBinding("net.cynelin.pagetoflip.ShopHandler", ArticlesFragment.class, getClass()
            .getClassLoader());

    // The "members/" key asks for the superclass's member injector rather than a provider of
    // instances.
    this.supertype = (Binding<OverlayContentFragment>) linker
        .requestBinding("members/net.cynelin.pagetoflip.menu.OverlayContentFragment", ArticlesFragment.class,
            getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this.mShopHandler);
    injectMembersBindings.add(this.supertype);
  }

  @Override
  public ArticlesFragment get() {
    final ArticlesFragment result = new ArticlesFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticlesFragment object) {
    object.mShopHandler = mShopHandler.get();
    // The superclass's injected fields are filled in after this class's own field.
    supertype.injectMembers(object);
  }

}
