/*
 * Refreshes entitlements for the product ids of one content element, and skips the call when the
 * element is already entitled. Any exception from the check or the refresh is noted on a log
 * builder with the element id and an EntitlementUpdateError event, then rethrown so the operation
 * fails.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress>
{
	@Inject
	EntitlementService _entitlementService;
	@Inject
	LoggingService _loggingService;

	private final ContentElement<?> _element;

	/**
	 * Refresh entitlements for the input element
	 */
	public RefreshEntitlementsOperation(final ContentElement<?> element)
	{
		super(true);

		_element = element;
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));

		try
		{
			// only refresh when the element is not entitled yet
			if (!_element.isEntitled())
			{
				_entitlementService.refreshEntitlements(_element.getProductIds());
			}
		}
		catch (Exception e)
		{
			_loggingService.createLogBuilder()
				.setEntityId(_element.getId())
				.setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
				.setMessage("Error updating entitlements");
			throw e;
		}

		// Reached only when no exception was thrown, including the already-entitled case.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
	}
}
