/*
 * Supplies Dagger with field injection for OnDocumentPurchaseClickHandler. attach resolves the
 * ClickInterceptor binding through the linker, getDependencies registers it for member injection,
 * and injectMembers assigns the resolved value to the handler's field. attach has to run first,
 * since injectMembers reads the binding that attach stores.
 */
package net.cynelin.pagetoflip.clickhandlers;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OnDocumentPurchaseClickHandler$$InjectAdapter extends Binding<OnDocumentPurchaseClickHandler>
    implements MembersInjector<OnDocumentPurchaseClickHandler>
{
  private Binding<ClickInterceptor> mClickInterceptor;

  public OnDocumentPurchaseClickHandler$$InjectAdapter()
  {
    super(null, "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler", false, OnDocumentPurchaseClickHandler.class);
  }

  @Override
  public void attach(final Linker linker)
  {
    mClickInterceptor = (Binding<ClickInterceptor>) linker.requestBinding("net.cynelin.pagetoflip.clickhandlers.ClickInterceptor", OnDocumentPurchaseClickHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(mClickInterceptor);
  }

  @Override
  public void injectMembers(final OnDocumentPurchaseClickHandler object)
  {
    // Called from the handler's constructor through the application's inject method.
    object.mClickInterceptor = mClickInterceptor.get();
  }
}
