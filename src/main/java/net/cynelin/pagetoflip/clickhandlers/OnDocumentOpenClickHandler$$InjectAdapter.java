/*
 * Supplies Dagger with field injection for OnDocumentOpenClickHandler. attach asks the linker for
 * the ClickInterceptor binding, getDependencies reports it as a member-injection dependency, and
 * injectMembers copies its value into the handler's field. attach must run before the other two
 * methods, because the binding field is null until then.
 */
package net.cynelin.pagetoflip.clickhandlers;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OnDocumentOpenClickHandler$$InjectAdapter extends Binding<OnDocumentOpenClickHandler>
    implements MembersInjector<OnDocumentOpenClickHandler>
{
  private Binding<ClickInterceptor> mClickInterceptor;

  public OnDocumentOpenClickHandler$$InjectAdapter()
  {
    super(null, "members/net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler", false, OnDocumentOpenClickHandler.class);
  }

  @Override
  public void attach(final Linker linker)
  {
    mClickInterceptor = (Binding<ClickInterceptor>) linker.requestBinding("net.cynelin.pagetoflip.clickhandlers.ClickInterceptor", OnDocumentOpenClickHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(mClickInterceptor);
  }

  @Override
  public void injectMembers(final OnDocumentOpenClickHandler object)
  {
    // Writes straight into the package-private field, so the field must stay non-private for this
    // to compile.
    object.mClickInterceptor = mClickInterceptor.get();
  }
}
