/*
 * Dagger binding that supplies DynamicContentManifestXmlReader: get() builds a new reader with the
 * no-argument constructor, since there are no dependencies to inject.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DynamicContentManifestXmlReader$$InjectAdapter extends Binding<DynamicContentManifestXmlReader> implements Provider<DynamicContentManifestXmlReader> {

  public DynamicContentManifestXmlReader$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the reader's @Singleton.
    super("com.albevio.dexter.android.walsworth.articlemodel.parser.DynamicContentManifestXmlReader", "members/com.albevio.dexter.android.walsworth.articlemodel.parser.DynamicContentManifestXmlReader", true, DynamicContentManifestXmlReader.class);
  }

  @Override
  public DynamicContentManifestXmlReader get() {
    DynamicContentManifestXmlReader result = new DynamicContentManifestXmlReader();
    return result;
  }

}
