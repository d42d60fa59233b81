/*
 * Refreshes a layout and then brings its card templates up to date. Each descriptor listed under
 * the layout's cardTemplates link becomes a persisted CardTemplate. Shell templates are refreshed
 * concurrently on the background executor, and processDependencies waits on a latch until every
 * template is accounted for. A failure recorded by any refresh task is rethrown afterwards, which
 * fails the layout refresh.
 */
package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation
{
	private final Layout _layout;

	public LayoutRefreshOperation(Layout layout)
	{
		super(layout);
		_layout = layout;
	}

	@Inject EntityFactory _entityFactory;
	@Inject BackgroundExecutor _executor;
	private Exception _exception;

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		LayoutDescriptor desc = (LayoutDescriptor)newDesc;
		LinkDescriptor link = desc.links.get("cardTemplates");
		if (link != null)
		{
			@SuppressWarnings("unchecked") List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)link.otherData.get("cardTemplates");
			// The latch counts one per descriptor and each path counts down exactly once: directly
			// for a complete template, or in the task's finally block for a shell, so await
			// returns only after every task ends. An empty list gives a count of zero and await
			// returns at once.
			CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());
			Iterator<CardTemplateDescriptor> iterator = cardTemplateDescriptors.iterator();
			while (iterator.hasNext())
			{
				CardTemplateDescriptor cardTemplateDescriptor = iterator.next();

				CardTemplate template = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
				template.persist();

				if (template.isShell())
					_executor.execute(refreshCardTemplate(template, latch));
				else
					latch.countDown();
			}
			latch.await();
			// All tasks write to the same field, so when several fail, the last write is the one
			// that is thrown.
			if (_exception != null)
				throw _exception;
		}
	}

	/**
	 * Each task starts the template's own refresh and waits for it. It records a failure if the
	 * final state is not COMPLETED, or if starting or waiting throws, and it counts the latch down
	 * in every case.
	 */
	private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					EntityRefreshOperation op = template.refresh();
					op.waitForCompletion();

					if (!op.getState().equals(OperationState.COMPLETED))
						_exception = new Exception("Failed to refresh CardTemplate");
				}
				catch (InterruptedException e)
				{
					_exception = new Exception("CardTemplate update was interrupted", e);
				}
				catch (OperationException e)
				{
					_exception = new Exception("CardTemplate update didn't start correctly", e);
				}
				finally
				{
					latch.countDown();
				}
			}
		};
	}

	@Override
	public String getThreadDescription()
	{
		return _layout.toString();
	}
}
