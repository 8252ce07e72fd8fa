package tn.matjri.phone;

import android.widget.ListView;

/**
 * Holds the chooser's arguments and passes them to screen.lambda$chooseProduct$45 on run. The
 * arrays are shared, not copied.
 */
public final class ChooseProductRunnable implements Runnable { public final WorkScreen screen; public final int[] state; public final ListView list; public final java.lang.Runnable[] actions; public final java.lang.Runnable done; public ChooseProductRunnable(WorkScreen screen, int[] state, ListView list, java.lang.Runnable[] actions, java.lang.Runnable done) { this.screen = screen; this.state = state; this.list = list; this.actions = actions; this.done = done; } @Override public final void run() { screen.lambda$chooseProduct$45(state, list, actions, done); } }
