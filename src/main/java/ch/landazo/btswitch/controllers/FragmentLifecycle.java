package ch.landazo.btswitch.controllers;

/**
 * This interface has to be implemented in each fragment we want to receive life cycle notifications
 */
public interface FragmentLifecycle {
    /**
     * Called when the fragment stops being the visible one.
     */
    void onPauseFragment();
    void onResumeFragment();
}
