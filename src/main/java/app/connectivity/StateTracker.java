package app.connectivity;

import util.EffectEngineLog;

import android.content.Context;
import android.content.Intent;

/**
 * Tracks a two-state switch. State codes: 0 off, 1 on, 2 turning on, 3 turning off, 5 unknown or
 * busy.
 * Only one change is applied at a time, and at most one request is held back.
 */
public abstract class StateTracker {
    private Boolean knownState = null;
    private Boolean intendedState = null;
    private boolean transitioning = false;
    private boolean pendingChange = false;

    public abstract int queryState(Context context);

    // Returns 5 while a change is in progress or when the queried state is neither 0 nor 1.
    public final int resolveState(Context context) {
        if (transitioning) {
            return 5;
        }
        int state = queryState(context);
        if (state != 0 && state != 1) {
            return 5;
        }
        return state;
    }

    public final boolean isEnabled() {
        Boolean state = knownState;
        return state != null && state.booleanValue();
    }

    // True while a change toward on is in progress.
    public final boolean isTurningOn() {
        return transitioning && Boolean.TRUE.equals(intendedState);
    }

    public abstract void handleIntent(Context context, Intent intent);

    public abstract void applyState(Context context, boolean enabled);

    /**
     * Code 0 settles off and code 1 settles on. Code 2 starts a change toward on and code 3 a
     * change toward off. Any other code leaves both transitioning and intendedState as they were.
     */
    protected final void updateState(Context context, int state) {
        boolean wasTransitioning = transitioning;
        Boolean intended = intendedState;
        if (state != 0) {
            if (state != 1) {
                if (state == 2) {
                    transitioning = true;
                    intended = Boolean.TRUE;
                } else if (state == 3) {
                    transitioning = true;
                    intended = Boolean.FALSE;
                }
            } else {
                transitioning = false;
                intended = Boolean.TRUE;
            }
        } else {
            transitioning = false;
            intended = Boolean.FALSE;
        }
        intendedState = intended;
        // A held-back request is replayed only when a change has just finished. It is applied only
        // if knownState differs from the settled intended state, and it is dropped either way.
        if (wasTransitioning && !transitioning && pendingChange) {
            EffectEngineLog.logVerbose("StateTracker", "deferred state change");
            Boolean currentIntended = intendedState;
            if (currentIntended == null || knownState == null || !knownState.equals(currentIntended)) {
                Boolean target = knownState;
                if (target != null) {
                    transitioning = true;
                    applyState(context, target.booleanValue());
                }
            } else {
                EffectEngineLog.logVerbose("StateTracker", "intended state matches, so no changes.");
            }
            pendingChange = false;
        }
    }

    // Toggles the state; while a change is in progress the request is deferred.
    public final void refresh(Context context) {
        int state = resolveState(context);
        Boolean target = Boolean.FALSE;
        // While busy (5), the target flips the last requested state; a null or true knownState
        // gives FALSE. Otherwise 0 gives TRUE and 1 gives FALSE.
        if (state == 5) {
            Boolean current = knownState;
            if (current != null && !current.booleanValue()) {
                target = Boolean.TRUE;
            }
            knownState = target;
        } else {
            knownState = state == 0 ? Boolean.TRUE : target;
        }
        // A request made mid-change only sets pendingChange. updateState applies it later, so
        // knownState always holds the latest request.
        if (transitioning) {
            pendingChange = true;
            return;
        }
        transitioning = true;
        // knownState is never null here, because both branches above assign it.
        applyState(context, knownState.booleanValue());
    }
}
