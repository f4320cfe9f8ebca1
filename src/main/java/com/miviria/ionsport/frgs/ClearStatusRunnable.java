package com.miviria.ionsport.frgs;

/**
 * Empties the status and debug texts of a GPSWatchFragmentNew. It touches views, so it must run on
 * the main thread.
 */
class ClearStatusRunnable implements Runnable{
    final GPSWatchFragmentNew fragment;
    ClearStatusRunnable(GPSWatchFragmentNew fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.textViewProcessStatus.setText("");
        fragment.debugText.setText("");
    }
}
