package com.albevio.dexter.android.walsworth.content.overlays.binding;

import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.BaseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.BindableOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.IOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.MatchOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionScrollPositionManager;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * The OverlayBindingActionService is responsible for hooking up overlay views to
 * each other based on requested binding characteristics. Binding descriptions have
 * a target overlay and an action. When a bindable overlay view fires an event or 
 * changes an property, then action is performed on the target object, or on the 
 * hosting object if the target is not defined
 *
 */
public class OverlayBindingActionService {
    
    /**
     * Must stay non-private, because the generated adapter in this package assigns it directly.
     */
    @Inject BindingsFactory _bindingsFactory;
    
    private final OverlayActionTaskScheduler _taskScheduler;
    private final CollectionFragment _fragment;
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
    private boolean _isFragmentInForeground = true;
    private CollectionContext _context = null;

    public OverlayBindingActionService(Executor executor, CollectionFragment fragment) {
        // Injection has to run first: the next line reads _bindingsFactory, which is still null
        // before it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);
        _fragment = fragment;
        _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Must be called exactly once with a non-null context, or it throws. Until then, scheduled
     * tasks are built with a null context.
     */
    public void postConstruct(CollectionContext context) {
        if(context == null || _context != null) {
            throw new IllegalStateException();
        }
        _context = context;
        _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }
    
    public void registerOverlay(Article article, Overlay overlay, View view) {  
        if(view instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            // Keys combine the article and the overlay id, so registering the same overlay twice
            // for one article is ignored.
            if(!_overlays.containsKey(key)) {
                IOverlayView overlayView = (IOverlayView)view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(key, (IOverlayView)view);
                
                // setup hook-ups
                hookupListeners(article, overlayView, null);
                
                // Children are registered only after the parent is in _overlays, so their bindings
                // that target the parent resolve at once instead of going pending.
                if(overlayView instanceof IBindableOverlayView) {
                    IBindableOverlayView bindableView = (IBindableOverlayView)overlayView; 
                    bindableView.registerChildrenForBinding(this);
                }
            }
            else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    public void unregisterOverlay(Article article, Overlay overlay){
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        IOverlayView overlayView = _overlays.remove(key);
        // removeAll clears every handler on this view's signals, including handlers that other
        // overlays added because they target it.
        removeListeners(overlayView);
        // Both handler maps are keyed by the target overlay, so this drops the handlers recorded
        // against this overlay as target.
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);
        
        if(overlayView != null && overlayView instanceof IBindableOverlayView) {
            // make sure children aren't still registered
            IBindableOverlayView bindableView = (IBindableOverlayView)overlayView; 
            bindableView.unregisterChildrenForBinding(this);
        }
    }
    
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Tasks are cancelled before the views are detached and forgotten. Listeners are removed
        // before clearing, since the cleared map is the only way to reach the views.
        _taskScheduler.cancelAll();
        for(IOverlayView overlayView : _overlays.values()) {
            removeListeners(overlayView);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }
    
    /**
     * Returns null when nothing is registered under the id for that article, or when the
     * registered view is not a View.
     */
    public synchronized View getOverlayById(Article article, String targetId) {
        View returnView = null;
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        IOverlayView found = _overlays.get(key);
        if(found instanceof View) {
            returnView = (View)found;
        }
        return returnView;
    }
    
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type event, String id) {
        // Uses the same "id@articleId" key as scheduleAction, so it matches tasks queued there.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, id), event);
    }
    
    private void scheduleAction(BaseOverlayAction action, IOverlayView sender, Article article, Overlay overlay, OnEventOverlayBinding.Type event) {
        // Shares this lock with the lifecycle handlers, so a task cannot be queued after the stop
        // handler has cancelled everything.
        synchronized (_taskScheduler) {
            if(!_isFragmentInForeground) {
                // don't schedule any new tasks if we're not in the foreground
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
            }
            else {
                String id = overlay.id;
                Runnable task = OverlayActionTasks.createTaskForAction(_context, action, sender, id, event);
                // A null task means the action produced nothing to run, and nothing is scheduled.
                if(task != null) {
                    String taskId = makeId(article, id);

                    // Keeps at most one queued task per overlay and article. A newer action
                    // replaces any pending one.
                    _taskScheduler.cancelTasksById(taskId);  // cancel any existing tasks with the same id

                    _taskScheduler.schedule(task, taskId, event);
                }
            }
        }
    }
    
    private void removeListeners(IOverlayView overlayView) {
        if(overlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)overlayView; 
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }
    
    /**
     * Keyed by the target's id, not the binding owner's, so unregistering the target drops these
     * handlers.
     */
    private void registerEventHandler(Article article, String targetId, Signal.Handler<IBindableOverlayView.Event> handler) {
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if(handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }
        
        handlers.add(handler);
    }
    
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if(handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        
        handlers.add(handler);
    }
    
    private void addPendingHookup(Article article, String targetId, IOverlayView overlayView) {
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        Set<IOverlayView> pendingList = _pendingHookups.get(key);
        if(pendingList == null) {
            // A set, so a view waiting on the same target is recorded once no matter how many of
            // its bindings refer to it.
            pendingList = new HashSet<IOverlayView>();
            _pendingHookups.put(key, pendingList);
        }
        pendingList.add(overlayView);
    }
    
    /**
     * Hooks up the bindings defined in the overlay data of the provided overlayView. This method
     * also will handle linking any overlays that were referencing the provided overlay
     * that couldn't previously be linked because the provided overlay hadn't been 
     * created yet, removing them from _pendingHookups.
     * 
     * @param article
     * @param overlayView
     * @param id if not null, only bindings targeting this overlay id are processed
     */
    private void hookupListeners(Article article, IOverlayView overlayView, String id) {
        Overlay overlay = overlayView.getData();
        String idForData = overlay.id;
        if(overlay instanceof BindableOverlay) {
            BindableOverlay bindData = (BindableOverlay)overlay;
            if(bindData.bindings != null) {
                // TODO: decouple this processing from the strong dependency on types of IOverlayBinding's?
                for(IOverlayBinding binding : bindData.bindings) {
                    processBinding(article, binding, overlayView, id);
                }
            }
        }
        
        // hookup any listeners for my overlay view
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, idForData));
        if(pendingHookups != null) {
            for(IOverlayView pending : pendingHookups) {
                hookupListeners(article, pending, idForData);
            }
        }
    }

    private void processBinding(Article article, IOverlayBinding binding, IOverlayView overlayView, String id) {
        if(binding instanceof MatchOverlayBinding) {
            // TODO: decouple this processing from the strong dependency on types of IOverlayBinding's?
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
            // With a non-null id, only bindings targeting that id are handled, which is the
            // pending-resolution path.
            if(id == null || id.equals(matchBinding.target)) {
                IOverlayView target;
                if(matchBinding.target != null) {
                    target = _overlays.get(new OverlayHashKey(article, matchBinding.target));
                }
                else {
                    // null means bind to me
                    target = overlayView;
                }
                if(target != null) {
                    // If either side is not bindable, the binding is silently skipped. It is not
                    // recorded as pending either.
                    if(target instanceof IBindableOverlayView && overlayView instanceof IBindableOverlayView) {
                        IBindableOverlayView targetView = (IBindableOverlayView)target;
                        // create handler to invoke handleMatch(...) on the overlay view that owns this binding
                        final IBindableOverlayView hookupView = (IBindableOverlayView)overlayView;
                        Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange data) {
                                if(matchBinding.attributeToMatch.equals(data.name)) {
                                    if(matchBinding.valueToMatch != null) {
                                        // The owner is told whether the changed attribute now
                                        // equals the expected value, both on a match and on a
                                        // mismatch.
                                        hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
                                    }
                                    else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };

                        // register listener for when target changes
                        // and make sure we keep track of our handlers for clean up
                        Overlay overlay = target.getData();
                        registerChangeHandler(article, overlay, handler);
                        targetView.getPropertyChangeSignal().add(handler);
                    }
                }
                else {
                    // save as pending
                    addPendingHookup(article, matchBinding.target, overlayView);
                }
            }
        }
        else if(binding instanceof OnEventOverlayBinding) {
            // TODO: decouple this processing from the strong dependency on types of IOverlayBinding's?
            final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
            if(id == null || id.equals(eventBinding.target)) {
                IOverlayView target;
                if(eventBinding.target != null) {
                    target = _overlays.get(new OverlayHashKey(article, eventBinding.target));
                }
                else {
                    // null means bind to me
                    target = overlayView;
                }
                if(target != null) {
                    addEventHandler(article, target, overlayView, eventBinding);
                }
                else {
                    addPendingHookup(article, eventBinding.target, overlayView);
                }
            }
        }
    }

    /**
     * Does nothing when the target cannot emit events.
     */
    private void addEventHandler(final Article article, IOverlayView target, IOverlayView overlayView, final OnEventOverlayBinding eventBinding) {
        if(target instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)target;
            final IOverlayView bindingOwner = overlayView;
            
            // TODO: this may need to store off the overlayData as the view could get repurposed, causing problems

            // create event handler
            Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event data) {
                    // The owner's data is read at dispatch time, so the task id follows whatever
                    // overlay the view holds when the event fires.
                    Overlay overlay = bindingOwner.getData();
                    // call action if event type matches
                    if(eventBinding.type == data.type) {
                        // execute binding action
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, data.type);
                    }
                }
            };

            // register listener for events
            // and make sure we keep track of our handlers for clean up
            bindableView.getEventSignal().add(eventHandler);
            registerEventHandler(article, target.getData().id, eventHandler);
        }
    }
    
    /**
     * For example, overlay id "btn1" in article "a7" gives "btn1@a7". A null id is appended as the
     * text "null".
     */
    static String makeId(Article article, String id) {
        return new StringBuilder().append(id).append("@").append(article.getId()).toString();
    }
    
    /**
     * Since a persistable overlay can be re-used across articles, in order to create a hash key
     * that is consistently unique, combine the article id with the overlay id to create an id
     * that is unique.
     *
     */
    public static class OverlayHashKey {
        private final String _key;
        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }
        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }
        @Override
        public int hashCode() { return _key.hashCode(); }
        @Override
        public boolean equals(Object other) {
            return other instanceof OverlayHashKey ? _key.equals(((OverlayHashKey)other)._key) : false;
        }
        @Override
        public String toString() { return _key; }
    }
    
    /**
     * This handler is called every time the fragment is stopped.
     * 
     * DO NOT RESET STATE IN THIS HANDLER
     * 
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // stop any running tasks
            if(!_fragment.getActivity().isChangingConfigurations()) {
                synchronized (_taskScheduler) {
                    _isFragmentInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };
    
    /**
     * This handler is called when the fragment is completely destroyed. It is assumed that
     * this is final cleanup, so we won't get another call to create views/etc.
     * 
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Not reset during a configuration change, so registered overlays and their bindings
            // carry over to the recreated fragment.
            if(!_fragment.getActivity().isChangingConfigurations()) {
                reset();
            }
        }
    };
    
    /**
     * This handler is called when the fragment is started.
     * 
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // allow tasks to run again
            if(!_fragment.getActivity().isChangingConfigurations()) {
                synchronized (_taskScheduler) {
                    _isFragmentInForeground = true;
                }
            }
        }
    };
    
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(
                PropertyChange<CollectionScrollPositionManager> change) {
            if("scrollPosition".equals(change.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition)change.getOldValue();
                CollectionScrollPosition newPosition = (CollectionScrollPosition)change.getNewValue();
                // The first position report has a null old value and does not reset. Only a change
                // of focused item clears the bindings.
                if(oldPosition != null && newPosition != null && (oldPosition.getFocusIndex() != newPosition.getFocusIndex())) {
                    // erase state when the focused item changes
                    reset();
                }
            }
        }
    };
}
