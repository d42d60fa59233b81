package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FilteredCollection>} implementation which injects the members
 * of FilteredCollection instances.
 *
 * <p>Note that this binding performs member injection only so this won't be
 * used if something depends on a FilteredCollection.
 *
 *
 * This class is public for implementation reasons. API users should not
 * reference it directly.
 *
 */
public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection>
{
    private Binding<DatabaseUtils> _databaseUtils;
  private Binding<Collection> supertype;

  public FilteredCollection$$InjectAdapter()
  {
    // There is no provide key, so this binding only injects members into an existing
    // FilteredCollection and never constructs one.
    super(null, "members/com.albevio.dexter.android.walsworth.model.FilteredCollection", false, FilteredCollection.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    // Links the DatabaseUtils binding that fills the _databaseUtils field.
    _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", FilteredCollection.class,
        getClass().getClassLoader());
    // Links the member injection declared by Collection, so that fields inherited from the
    // superclass are injected as well.
    supertype = (Binding<Collection>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.Collection", FilteredCollection.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FilteredCollection object)
  {
    // This class's own field is set first; the superclass's members are injected afterward by the
    // supertype binding.
    object._databaseUtils = (DatabaseUtils)_databaseUtils.get();
    supertype.injectMembers(object);
  }
}
