/*
 * Supplies ConfigurationParser instances to the Dagger 1 object graph. attach links a members
 * binding for BaseXmlParser, and getDependencies reports it. get builds a parser with the no-arg
 * constructor and passes it to injectMembers, which hands all field injection to that supertype
 * binding. attach must run before get or injectMembers, since supertype stays null until then.
 */
package com.albevio.dexter.android.walsworth.configuration;

import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    // The first key serves get and the members/ key serves injectMembers; true marks the binding
    // as a singleton, matching the class annotation.
    super("com.albevio.dexter.android.walsworth.configuration.ConfigurationParser", "members/com.albevio.dexter.android.walsworth.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency, because only its field injection is used,
    // never its get.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }

}
