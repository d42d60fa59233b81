/*
 * Decides per content element whether extensibility is on. The "EnableExtensibility" preference
 * overrides the element whenever it is set. The element is consulted only when the preference is
 * unset.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils
{
    /***  MEMBERS  ************************************************************************************************************************************************************/
    @Inject PreferencesService _preferencesService;


    /***  CONSTRUCTORS  *******************************************************************************************************************************************************/
    @Inject
    public ExtensibilityUtils()
    {
    }


    /***  LOGIC  **************************************************************************************************************************************************************/
    public boolean isExtensibilityEnabled(ContentElement contentElement)
    {
        // Null means the preference is unset; a stored false disables extensibility even for
        // trusted DynamicContent.
        Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");
        if (isEnabled == null)
        {
            // Make sure DynamicContent is trusted, otherwise ignore
            isEnabled = (contentElement instanceof DynamicContent) && ((DynamicContent) contentElement).isTrusted();
        }

        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), isEnabled);
        // Non-null on both paths, so unboxing to the primitive return is well defined.
        return isEnabled;
    }
}
