/*
 * Describes ShopHandlerModule to Dagger's object graph. ArticlesFragment is the only injection
 * target, and one binding serves ShopHandler by calling provideShopHandler on the module.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class ShopHandlerModule$$ModuleAdapter extends ModuleAdapter<ShopHandlerModule> {
  /**
   * The "members/" key requests field injection into ArticlesFragment.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.ArticlesFragment" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public ShopHandlerModule$$ModuleAdapter() {
    // All three flags are false, as in the module annotation, so unresolved dependencies are
    // allowed.
    super(net.cynelin.pagetoflip.dagger.ShopHandlerModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override public ShopHandlerModule newModule() {
    return new ShopHandlerModule();
  }

  @Override public void getBindings(BindingsGroup map, ShopHandlerModule module) {
    // The binding is registered under ShopHandler's fully qualified name, the key injection points
    // look up.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.ShopHandler", new ProvideShopHandlerProvidesAdapter(module));
  }

  /**
   * {@code @Provides net.cynelin.pagetoflip.ShopHandler
   * ShopHandlerModule.provideShopHandler()}
   */
  public static final class ProvideShopHandlerProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.ShopHandler>
      implements Provider<net.cynelin.pagetoflip.ShopHandler> {
    private final ShopHandlerModule module;

    public ProvideShopHandlerProvidesAdapter(ShopHandlerModule module) {
      // Not a singleton, so each get() returns a new ShopHandler from the module.
      super("net.cynelin.pagetoflip.ShopHandler", false, "net.cynelin.pagetoflip.dagger.ShopHandlerModule", "provideShopHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.ShopHandler get() {
      return module.provideShopHandler();
    }
  }
}
