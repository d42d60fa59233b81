/*
 * Dagger binding that fills the injected gesture detector of a JavascriptEventToViewerGesture.
 * attach resolves the DpsGestureDetector binding through the linker, getDependencies reports it as
 * a members-injection dependency, and injectMembers copies its instance into the object's field.
 */
package com.albevio.dexter.android.walsworth.webview;

import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key and false singleton flag register this only as a members injector: it
    // fills the fields of an instance built elsewhere.
    super(null, "members/com.albevio.dexter.android.walsworth.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // attach must run first, or the field binding is still null.
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
