/*
 * Starts the preflight login, drawer, profile and collection screens. launchActivity turns
 * NavigationDetails values into intent flags, always adds no-animation, starts the target and then
 * may finish the caller. goToDrawerActivity picks flags based on whether the caller is a
 * CollectionActivity in multi-window mode. The collection screen is launched directly in a new
 * task, beside the caller where supported, with the publication id and orientation passed as
 * extras.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator
{
    /**
     * Each value either maps to one intent flag or controls how the calling activity is closed
     * after the launch.
     */
    public enum NavigationDetails
    {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK,
        ADJACENT
    }

    /*
        Launch intent
     */

    private static void launchActivity(Activity currentActivity, Class<?> activityClass, NavigationDetails... details)
    {
        // The intent is built with the application context, not the activity.
        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context, activityClass);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // With no details given, the intent carries only the no-animation flag and the caller
        // stays open.
        List<NavigationDetails> detailsList = Arrays.asList(details);

        if (detailsList.contains(NavigationDetails.CLEAR_TOP))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (detailsList.contains(NavigationDetails.NEW_TASK))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (detailsList.contains(NavigationDetails.ADJACENT))
        {
            // On systems older than N, ADJACENT is silently ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);  // causes the new activity to be opened in multi-window mode next to the activity that launched it
            }
        }

        // The target starts before the caller is finished, so the task is never left without a
        // running activity in between.
        currentActivity.startActivity(intent);

        // If both FINISH and FINISH_AND_REMOVE_TASK are passed, the remove-task form wins wherever
        // it is available.
        if (detailsList.contains(NavigationDetails.FINISH) || detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK))
        {
            // finishAndRemoveTask needs Lollipop; older versions just finish
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                currentActivity.finishAndRemoveTask();
            }
            else
            {
                currentActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity activity)
    {
        launchActivity(activity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity activity)
    {
        if (activity instanceof CollectionActivity)
        {
            // The SDK check comes first, so isInMultiWindowMode is only called on N or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode())
            {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK, NavigationDetails.ADJACENT);
            }
            else
            {
                //end the CollectionActivity by removing its task
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        }
        else
        {
            //go to the Drawer activity and finish the current activity
            launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    public static void goToProfileActivity(Activity activity)
    {
        // No details are passed, so the profile screen opens over the current activity, which
        // stays on the back stack.
        launchActivity(activity, PreflightProfileActivity.class);
    }

    public static void goToCollectionActivity(Activity activity, String projectId, String orientation)
    {
        // Unlike launchActivity, the intent uses the activity as its context and the caller is
        // never finished.
        Intent intent = new Intent(activity, CollectionActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);  // causes the new activity to be opened in multi-window mode next to the activity that launched it
        }

        // These extra keys are the same strings that the revoke-access dialog clears in
        // preferences.
        intent.putExtra("PreflightPublication", projectId);
        intent.putExtra("PreflightOrientation", orientation);

        activity.startActivity(intent);
    }
}
