package tn.matjri.phone;

import android.widget.ListView;

/**
 * Holds the chooser's arguments and passes them to screen.queryChanged on run. The
 * arrays are shared, not copied.
 */
public final class ChooseProductRunnable implements Runnable {
    public final WorkScreen screen;
    public final int[] requestId;
    public final ListView list;
    public final Runnable[] futureSearch;
    public final Runnable search;

    public ChooseProductRunnable(WorkScreen screen, int[] requestId, ListView list, Runnable[] futureSearch, Runnable search) {
        this.screen = screen;
        this.requestId = requestId;
        this.list = list;
        this.futureSearch = futureSearch;
        this.search = search;
    }

    @Override
    public void run() {
        screen.queryChanged(requestId, list, futureSearch, search);
    }
}
