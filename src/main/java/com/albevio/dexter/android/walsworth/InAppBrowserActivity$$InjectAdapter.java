/*
 * Dagger binding that builds InAppBrowserActivity instances and fills their injected fields.
 * attach asks the Linker for two bindings: the ChromeCustomization provider and the
 * members-injection binding of the DpsActivity superclass. get and injectMembers then use those
 * bindings, so attach must run before either one is called. injectMembers sets this class's own
 * field first and then hands the object to the superclass injector.
 */
package com.albevio.dexter.android.walsworth;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserActivity$$InjectAdapter extends Binding<InAppBrowserActivity> implements MembersInjector<InAppBrowserActivity>, Provider<InAppBrowserActivity> {
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsActivity> supertype;

  public InAppBrowserActivity$$InjectAdapter() {
    // The first two strings are the provide key and the members key. The false flag marks the
    // binding as not a singleton, so each get call builds a new activity.
    super("com.albevio.dexter.android.walsworth.InAppBrowserActivity", "members/com.albevio.dexter.android.walsworth.InAppBrowserActivity", false, InAppBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", InAppBrowserActivity.class, getClass().getClassLoader());
    // The members/ key asks for injection of DpsActivity's fields onto the object, not for a
    // provider of a DpsActivity instance.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.DpsActivity", InAppBrowserActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set because only injectMembers uses them. The no-argument
    // constructor needs no get-time dependencies.
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public InAppBrowserActivity get() {
    InAppBrowserActivity result = new InAppBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserActivity object) {
    object._chromeCustomization = _chromeCustomization.get();
    // This runs after the subclass field is set, so DpsActivity's own injected fields are filled
    // on the same object.
    supertype.injectMembers(object);
  }

}
