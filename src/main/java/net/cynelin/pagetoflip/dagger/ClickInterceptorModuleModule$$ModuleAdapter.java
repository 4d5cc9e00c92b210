package net.cynelin.pagetoflip.dagger;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class ClickInterceptorModuleModule$$ModuleAdapter extends ModuleAdapter<ClickInterceptorModuleModule> {
  private static final String[] INJECTS = { "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler", "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler", "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler" };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public ClickInterceptorModuleModule$$ModuleAdapter() {
    super(net.cynelin.pagetoflip.dagger.ClickInterceptorModuleModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override public ClickInterceptorModuleModule newModule() {
    return new ClickInterceptorModuleModule();
  }

  @Override public void getBindings(BindingsGroup map, ClickInterceptorModuleModule module) {
    map.contributeProvidesBinding("net.cynelin.pagetoflip.clickhandlers.ClickInterceptor", new ProvideClickInterceptorProvidesAdapter(module));
  }

  /**
   * {@code @Provides net.cynelin.pagetoflip.clickhandlers.ClickInterceptor
   * ClickInterceptorModuleModule.provideClickInterceptor()}
   */
  public static final class ProvideClickInterceptorProvidesAdapter extends ProvidesBinding<net.cynelin.pagetoflip.clickhandlers.ClickInterceptor>
      implements Provider<net.cynelin.pagetoflip.clickhandlers.ClickInterceptor> {
    private final ClickInterceptorModuleModule module;

    public ProvideClickInterceptorProvidesAdapter(ClickInterceptorModuleModule module) {
      super("net.cynelin.pagetoflip.clickhandlers.ClickInterceptor", false, "net.cynelin.pagetoflip.dagger.ClickInterceptorModuleModule", "provideClickInterceptor");
      this.module = module;
      setLibrary(false);
    }

    @Override public net.cynelin.pagetoflip.clickhandlers.ClickInterceptor get() {
      return module.provideClickInterceptor();
    }
  }
}
