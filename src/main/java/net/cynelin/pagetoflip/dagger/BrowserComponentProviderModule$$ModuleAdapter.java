/*
 * Describes BrowserComponentProviderModule to Dagger's object graph. BrowserFragment is its
 * injection target, newModule builds the module, and getBindings adds one binding for
 * BrowserComponentProvider that is backed by the module's provider method.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class BrowserComponentProviderModule$$ModuleAdapter extends ModuleAdapter<BrowserComponentProviderModule> {
  /**
   * The "members/" key requests field injection into BrowserFragment.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.BrowserFragment" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public BrowserComponentProviderModule$$ModuleAdapter() {
    // overrides, complete and library are all false, as in the module's annotation, so the graph
    // accepts dependencies this module leaves unresolved.
    super(net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override public BrowserComponentProviderModule newModule() {
    return new BrowserComponentProviderModule();
  }

  @Override public void getBindings(BindingsGroup map, BrowserComponentProviderModule module) {
    // Each getBindings call wraps the given module instance in a new provides adapter keyed by the
    // type's full name.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.BrowserComponentProvider", new ProvideBrowserComponentProviderProvidesAdapter(module));
  }

  /**
   * {@code @Provides net.cynelin.pagetoflip.BrowserComponentProvider
   * BrowserComponentProviderModule.provideBrowserComponentProvider()}
   */
  public static final class ProvideBrowserComponentProviderProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.BrowserComponentProvider>
      implements Provider<net.cynelin.pagetoflip.BrowserComponentProvider> {
    private final BrowserComponentProviderModule module;

    public ProvideBrowserComponentProviderProvidesAdapter(BrowserComponentProviderModule module) {
      // Not a singleton: every get() builds a new BrowserComponentProvider through the module.
      super("net.cynelin.pagetoflip.BrowserComponentProvider", false, "net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule", "provideBrowserComponentProvider");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.BrowserComponentProvider get() {
      return module.provideBrowserComponentProvider();
    }
  }
}
