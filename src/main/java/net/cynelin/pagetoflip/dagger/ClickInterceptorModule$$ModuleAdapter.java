/*
 * Describes ClickInterceptorModule to Dagger's object graph for three click handlers: download,
 * open and purchase. It registers one binding that answers requests for ClickInterceptor by
 * calling provideClickInterceptor on the module instance passed to getBindings.
 */
package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class ClickInterceptorModule$$ModuleAdapter extends ModuleAdapter<ClickInterceptorModule> {
  /**
   * One members key per handler class, the same set as the injects list in the module annotation,
   * so each handler can receive field injection.
   */
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler", "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler", "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public ClickInterceptorModule$$ModuleAdapter() {
    // Not overriding, not complete and not a library, so the graph lets these handlers depend on
    // types bound by other modules.
    super(net.cynelin.pagetoflip.dagger.ClickInterceptorModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override public ClickInterceptorModule newModule() {
    return new ClickInterceptorModule();
  }

  @Override public void getBindings(BindingsGroup map, ClickInterceptorModule module) {
    // The key string is the interceptor's fully qualified type name, which must match the name
    // injection points ask for.
    map.contributeProvidesBinding("net.cynelin.pagetoflip.clickhandlers.ClickInterceptor", new ProvideClickInterceptorProvidesAdapter(module));
  }

  /**
   * {@code @Provides net.cynelin.pagetoflip.clickhandlers.ClickInterceptor
   * ClickInterceptorModule.provideClickInterceptor()}
   */
  public static final class ProvideClickInterceptorProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.clickhandlers.ClickInterceptor>
      implements Provider<net.cynelin.pagetoflip.clickhandlers.ClickInterceptor> {
    private final ClickInterceptorModule module;

    public ProvideClickInterceptorProvidesAdapter(ClickInterceptorModule module) {
      // The singleton flag is false, so the module method is called on each get() instead of being
      // cached.
      super("net.cynelin.pagetoflip.clickhandlers.ClickInterceptor", false, "net.cynelin.pagetoflip.dagger.ClickInterceptorModule", "provideClickInterceptor");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.clickhandlers.ClickInterceptor get() {
      return module.provideClickInterceptor();
    }
  }
}
