package com.albevio.dexter.android.walsworth.preflightview;

/**
 * Wraps showProjectView in a Runnable so it can be passed to a thread or handler.
 */
class PreflightProjectsFragment$4 implements Runnable {
    final PreflightProjectsFragment fragment;

    PreflightProjectsFragment$4(PreflightProjectsFragment projectsFragment)
    {
        this.fragment = projectsFragment;
    }

    public void run()
    {
        this.fragment.showProjectView();
    }

}
