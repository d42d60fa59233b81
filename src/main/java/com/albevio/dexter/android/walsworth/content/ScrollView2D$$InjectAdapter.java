/*
 * Injects ThreadUtils, DpsGestureDetector and ScrollerFactory into the fields of an existing
 * ScrollView2D. It has no provide key, so it cannot construct the view. attach has to run before
 * injectMembers, because the three bindings are null until the Linker supplies them. No superclass
 * members binding is requested, so injectMembers sets only these three fields.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to handle injection of fields such as @Inject in
 * {@link ScrollView2D}.
 *
 */
public final class ScrollView2D$$InjectAdapter
        extends Binding<ScrollView2D>
        implements MembersInjector<ScrollView2D>
{
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<ScrollerFactory> _scrollerFactory;
    private Binding<ThreadUtils> _threadUtils;

    public ScrollView2D$$InjectAdapter()
    {
        // The null provide key makes this binding members-only, and false marks it as not a
        // singleton.
        super(null, "members/com.albevio.dexter.android.walsworth.content.ScrollView2D", false,
                ScrollView2D.class);
    }

    /**
     * Obtain bindings such as the {@link DpsGestureDetector} used to
     * handle the injection required for {@link ScrollView2D}.
     */
    @Override
    public void attach(Linker linker)
    {
        // Each dependency is requested by its fully qualified class name, with ScrollView2D given
        // as the class that requires it.
        this._threadUtils = (Binding<ThreadUtils>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils",
                        ScrollView2D.class, getClass().getClassLoader());
        this._gestureDetector = (Binding<DpsGestureDetector>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector",
                        ScrollView2D.class, getClass().getClassLoader());
        this._scrollerFactory = (Binding<ScrollerFactory>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ScrollerFactory",
                        ScrollView2D.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three are field dependencies. getBindings is left empty because no constructor
        // arguments are involved.
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this._gestureDetector);
        injectMembersBindings.add(this._scrollerFactory);
    }

    @Override
    public void injectMembers(ScrollView2D object)
    {
        // Each field takes the current instance from its binding, on a view that already exists.
        object._threadUtils = this._threadUtils.get();
        object._gestureDetector = this._gestureDetector.get();
        object._scrollerFactory = this._scrollerFactory.get();
    }
}
