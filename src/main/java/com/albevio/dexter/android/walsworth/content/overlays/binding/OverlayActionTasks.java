/*
 * Turns overlay actions from an article model into Runnables and runs them. Groups become sequence
 * or parallel tasks that build their member tasks recursively, sleeps pause the running thread,
 * links open through the navigation controller on the UI thread, and plain overlay actions are
 * sent to a target overlay view. Member tasks inside a group wait for their target to report
 * completion. A cancellation from a member surfaces as CancellationException and ends a sequence's
 * loop. Top-level simple actions neither wait nor cancel.
 */
package com.albevio.dexter.android.walsworth.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.articlemodel.BaseOverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OpenLinkAction;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayAction;
import com.albevio.dexter.android.walsworth.articlemodel.OverlayActionGroup;
import com.albevio.dexter.android.walsworth.articlemodel.SleepOverlayAction;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.content.overlays.ButtonOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class OverlayActionTasks
{
	/**
	 * Chooses the task class by testing the action's runtime type in a fixed order. OpenLinkAction
	 * is tested before the general OverlayAction branch, so an action matching both becomes a link
	 * task. Returns null, after a debug log, for a null action, an unsupported type, or a group
	 * whose type is neither PARALLEL nor SEQUENCE; group constructors drop such nulls.
	 */
	private static Runnable internalCreateTaskForAction(CollectionContext collectionContext,
	                                                    BaseOverlayAction action,
	                                                    IOverlayView sender,
	                                                    String overlayId,
	                                                    OnEventOverlayBinding.Type event,
	                                                    boolean forGroup)
	{
		Runnable runnable = null;
		if(action instanceof OverlayActionGroup)
		{
			OverlayActionGroup group = (OverlayActionGroup) action;
			if(group.type == OverlayActionGroup.Type.PARALLEL)
			{
				// optimization for single action parallel groups
				// (group becomes syntactic sugar for overlay)
				if(group.actions != null && group.actions.size() == 1)
				{
					BaseOverlayAction singleAction = group.actions.get(0);
					// forGroup is passed on unchanged, so a single-member parallel group behaves
					// exactly like its member alone, including whether a simple action blocks.
					return internalCreateTaskForAction(collectionContext, singleAction, sender, overlayId, event, forGroup);
				}
				else
				{
					runnable = new ParallelActionTask(collectionContext, group, sender, overlayId, event);
				}
			}
			else if(group.type == OverlayActionGroup.Type.SEQUENCE)
			{
				runnable = new SequenceActionTask(collectionContext, group, sender, overlayId, event);
			}
		}
		else if(action instanceof SleepOverlayAction)
		{
			SleepOverlayAction sleepAction = (SleepOverlayAction) action;
			// loopCount acts as a multiplier of at least 1: timeInMs 500 with loopCount 3 sleeps
			// 1500 ms, while loopCount 0 or negative sleeps 500 ms.
			int sleepTimeInMs = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
			runnable = new SleepActionTask(sleepAction.timeInMs * sleepTimeInMs);
		}
		else if(action instanceof OpenLinkAction)
		{
			OpenLinkAction openLinkAction = (OpenLinkAction) action;
			runnable = new OpenLinkActionTask(openLinkAction, sender, overlayId, collectionContext.getNavigationController());
		}
		else if(action instanceof OverlayAction)
		{
			OverlayAction overlayAction = (OverlayAction) action;
			// forGroup decides later whether this task blocks until its target signals done.
			runnable = new SimpleActionTask(overlayAction, sender, event, collectionContext.getOverlayBindingActionService(), forGroup);
		}
		if(runnable == null)
		{
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
		}
		return runnable;
	}

	public static Runnable createTaskForAction(CollectionContext collectionContext,
	                                           BaseOverlayAction action,
	                                           IOverlayView sender,
	                                           String overlayId,
	                                           OnEventOverlayBinding.Type event)
	{
		// Entry point for a single bound event. Passing false means a top-level simple action
		// returns without waiting for its target and never raises a cancellation.
		return internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, false);
	}

	public static class OpenLinkActionTask implements Runnable
	{
		/**
		 * Filled by the application graph inside the constructor, through the inject adapter.
		 */
		@Inject FileUtils _fileUtils;
		@Inject ThreadUtils _threadUtils;
		@Inject SharedResourceUtils _sharedResourceUtils;

		private final Uri _uri;
		private final IOverlayView _sender;
		private final NavigationController _navController;
		private final boolean _openInApp;
		private final boolean _requestConfirmation;
		private final String _overlayId;

		OpenLinkActionTask(OpenLinkAction action, IOverlayView sender, final String overlayId, NavigationController navController)
		{
			// perform injection
			MainApplication.getApplication().getApplicationGraph().inject(this);

			// This code will resolve relative file paths (e.g. for shared HTMLResources)
			if(action.uri != null && action.uri.getScheme() == null)
			{
				DynamicContentContext contentContext = sender.getContentContext();

				File htmlResRoot = _fileUtils.appendPathToFile(contentContext.getDynamicContent().getRoot().getParentFile(), "HTMLResources");
				String origHtmlResourcePath = action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
				_uri = _sharedResourceUtils.convertSharedResourceUri(contentContext.getDynamicContent(), contentContext.getSharedResources(), Uri.parse(origHtmlResourcePath));
			}
			else
			{
				_uri = action.uri;
			}
			_sender = sender;
			_navController = navController;
			_openInApp = action.openInApp;
			_requestConfirmation = action.requestConfirmation;
			_overlayId = overlayId;
		}

		/**
		 * Every branch touches views, dialogs or navigation, so the whole decision is handed to
		 * ThreadUtils.runOnUiThread.
		 */
		public void run()
		{
			// activating links has to happen on the ui thread
			_threadUtils.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Schemes are compared case-insensitively. navto and goto go to the navigation
					// controller and are tracked as in-app views, any other scheme goes through
					// openUri, and a null scheme is only logged. The tracking casts require the
					// sender to be a ButtonOverlayView.
					String schema = _uri.getScheme();
					if(schema == null)
					{
						DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
					}
					else if(schema.equalsIgnoreCase("navto"))
					{
						((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
						_navController.handleNavToUri(_uri);
					}
					else if(schema.equalsIgnoreCase("goto"))
					{
						((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
						_navController.handleGoToUri(_uri);
					}
					else
					{
						// Only http URIs are tracked as browser clicks; the open below still runs
						// for every other scheme.
						if(UriUtils.isHttpUri(_uri))
						{
							((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
						}

						// A dialog is shown only for links that leave the app and ask for
						// confirmation. An in-app link opens at once even when requestConfirmation
						// is set.
						if(!_openInApp && _requestConfirmation)
						{
							// We need the current activity here
							Activity currentActivity = MainApplication.getCurrentActivity();
							// Without a current activity nothing opens, and only an error is
							// logged.
							if(currentActivity != null)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
								builder.setTitle(R.string.openExternalLinkDialogTitle);
								builder.setMessage(R.string.openExternalLinkDialogBody);
								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										openUri();
									}
								});
								// The null listener lets the negative button just dismiss the
								// dialog, so the link is not opened.
								builder.setNegativeButton(R.string.no, null);

								AlertDialog dialog = builder.create();
								dialog.show();
							}
							else
							{
								DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
							}
						}
						else
						{
							openUri();
						}
					}
				}
			});
		}

		private void openUri()
		{
			// Uses the sender's content context at click time, not one captured in the
			// constructor.
			_navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
		}
	}

	/**
	 * Blocks whichever thread runs it, so inside a sequence it delays the next member.
	 */
	private static class SleepActionTask implements Runnable
	{
		private int _timeInMs;

		SleepActionTask(int time)
		{
			_timeInMs = time;
		}

		public void run()
		{
			try
			{
				Thread.sleep(_timeInMs);
			}
			catch(InterruptedException e)
			{
				// Turning the interrupt into CancellationException lets it unwind through the
				// group loops, which catch that type and stop.
				throw new CancellationException();
			}
		}
	}

	/**
	 * Runs its member tasks one after another on the calling thread, repeating the whole list once
	 * per loop.
	 */
	private static class SequenceActionTask implements Runnable
	{
		private final OverlayActionGroup _group;
		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		SequenceActionTask(CollectionContext collectionContext, OverlayActionGroup group, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event)
		{
			_group = group;
			// Members are built once here with forGroup true, so simple actions block until done.
			// Unsupported members are left out rather than stored as null.
			for(BaseOverlayAction action : _group.actions)
			{
				Runnable task = internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, true);
				if(task != null)
				{
					_tasks.add(task);
				}
			}
		}

		@Override
		public void run()
		{
			if(!_tasks.isEmpty())
			{
				try
				{
					// A negative loopCount repeats until a member throws CancellationException,
					// and zero runs nothing. A count of 2 with members A and B runs A, B, A, B.
					if(_group.loopCount < 0)
					{
						// run forever
						while(true)
						{
							runActions();
						}
					}
					else
					{
						// run loopCount
						for(int control=_group.loopCount; control>0; control--)
						{
							runActions();
						}
					}
				}
				catch(CancellationException e)
				{
				}
			}

			// Logged whether the loop ended normally, was canceled, or had no members.
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		private void runActions()
				throws CancellationException
		{
			for(Runnable task : _tasks)
			{
				task.run();
			}
		}
	}

	/**
	 * Hands each member to the background executor. runActions returns without waiting for them,
	 * so each pass of a counted loop only queues work; an endless loop waits for each pass to
	 * finish and stops when a member is canceled.
	 */
	public static class ParallelActionTask implements Runnable
	{
        /**
         * Set by injection in the constructor before any member is built or run.
         */
        @Inject
		BackgroundExecutor _backgroundExecutor;
		private final OverlayActionGroup _group;
		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		ParallelActionTask(CollectionContext collectionContext, OverlayActionGroup group, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event)
		{
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_group = group;
			for(BaseOverlayAction action : _group.actions)
			{
				Runnable task = internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, true);
				if(task != null)
				{
					_tasks.add(task);
				}
			}
		}

		@Override
		public void run()
		{
			if(!_tasks.isEmpty())
			{
				try
				{
					if(_group.loopCount < 0)
					{
						// run until canceled, one pass at a time
						while(true)
						{
							runActionsAndWait();
						}
					}
					else
					{
						// run loopCount
						for(int control=_group.loopCount; control>0; control--)
						{
							runActions();
						}
					}
				}
				catch(CancellationException e)
				{
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
		}

		private void runActionsAndWait()
				throws CancellationException
		{
			// The latch starts at the number of members, and each wrapper counts down in finally.
			// await therefore returns once every member has ended, whether it finished, was
			// canceled or threw.
			final CountDownLatch latch = new CountDownLatch(_tasks.size());
			// A one-element array lets the anonymous wrappers set a flag that the waiting thread
			// reads. The latch makes their writes visible once await returns.
			final boolean[] canceled = {false};
			for(final Runnable task : _tasks)
			{
				_backgroundExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							task.run();
						}
						catch(CancellationException e)
						{
							canceled[0] = true;
						}
						finally
						{
							latch.countDown();
						}
					}
				});
			}
			try
			{
				// An interrupt while waiting is reported as a cancellation of this group; this
				// code does not stop members already handed to the executor.
				latch.await();
			}
			catch(InterruptedException e)
			{
				throw new CancellationException();
			}
			// Checked only after all members end, so one canceled member ends the endless loop
			// without cutting its siblings short.
			if(canceled[0])
			{
				throw new CancellationException();
			}
		}

		private void runActions()
				throws CancellationException
		{
			for(final Runnable task : _tasks)
			{
				_backgroundExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// A CancellationException thrown here stays on the executor thread and
						// never reaches run, so a member's cancellation does not stop a counted
						// loop.
						task.run();
					}
				});
			}
		}
	}

	/**
	 * Sends one OverlayAction to its target view. Inside groups it blocks until the target reports
	 * done or canceled.
	 */
	private static class SimpleActionTask implements Runnable
	{
		private final OverlayAction _action;
		private final OverlayBindingActionService _bindingService;
		private final IOverlayView _sender;
		private final OnEventOverlayBinding.Type _event;
		private final boolean _forGroup;

		SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup)
		{
			_bindingService = bindingService;
			_action = action;
			_sender = sender;
			_forGroup = forGroup;
			_event = event;
		}

		public void run()
		{
			// With no resolvable target, the action is skipped quietly and no cancellation is
			// raised.
			IOverlayActionTarget target = resolveTarget();
			if(target != null)
			{
				invokeActionOnTarget(target);
			}
		}

		private void invokeActionOnTarget(IOverlayActionTarget target)
		{
			ActionTaskDelegate delegate;
			if(_forGroup)
			{
				// actions in a group wait until the target reports completion
				delegate = new BlockingDelegate();
			}
			else
			{
				// Top-level actions use a delegate whose await returns at once and which never
				// reports cancellation, so the caller never blocks.
				delegate = new NonBlockingDelegate();
			}
			target.executeAction(_action, delegate, _event);
			delegate.await();

			// A cancel from the target becomes CancellationException, which stops an enclosing
			// sequence or an endless parallel loop.
			if(delegate.isCanceled())
			{
				throw new CancellationException();
			}
		}

		private IOverlayActionTarget resolveTarget()
		{
			// With both a content context and a target id, the target is looked up by id in the
			// dynamic content cast to Article. A found view that is not an IOverlayActionTarget
			// gives null. The sender itself is used only when the context or the id is missing.
			if(_sender.getContentContext() != null && _action.target != null)
			{
				View target = _bindingService.getOverlayById((Article)_sender.getContentContext().getDynamicContent(), _action.target);
				if(target instanceof IOverlayActionTarget)
				{
					return (IOverlayActionTarget) target;
				}
			}
			else if(_sender instanceof IOverlayActionTarget)
			{
				return (IOverlayActionTarget) _sender;
			}
			return null;
		}
	}

	/**
	 * Adds waiting and a cancellation query to the target's execution delegate, so
	 * SimpleActionTask handles blocking and non-blocking runs the same way.
	 */
	private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
	{
		void await();
		boolean isCanceled();
	}

	/**
	 * Ignores every callback, so the target's done or cancel has no effect on a top-level action.
	 */
	private final static class NonBlockingDelegate implements ActionTaskDelegate
	{
		@Override
		public void done()
		{ }

		@Override
		public void await()
		{ }

		@Override
		public void cancel()
		{ }

		@Override
		public boolean isCanceled()
		{
			return false;
		}
	}

	private final static class BlockingDelegate implements ActionTaskDelegate
	{
		/**
		 * One count, so the first of done or cancel releases await; later calls change nothing.
		 */
		private final CountDownLatch _flag = new CountDownLatch(1);
		private volatile boolean _canceled = false;

		@Override
		public void done()
		{
			_flag.countDown();
		}

		@Override
		public void await()
		{
			try
			{
				_flag.await();
			}
			catch(InterruptedException e)
			{
				// An interrupt while waiting is treated like a cancel from the target.
				throw new CancellationException();
			}
		}

		@Override
		public void cancel()
		{
			// _canceled is set before the count-down, so a thread released by this cancel already
			// sees true from isCanceled.
			synchronized (this)
			{
				_canceled = true;
				_flag.countDown();
			}
		}

		@Override
		synchronized public boolean isCanceled()
		{
			return _canceled;
		}
	}
}
