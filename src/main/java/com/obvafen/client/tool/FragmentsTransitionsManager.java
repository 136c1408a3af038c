/*
 * Applies enter and exit animations to a support FragmentTransaction. A lazily created,
 * synchronized singleton maps integer transition types to strategy objects, and each strategy maps
 * an integer direction to forward, backward or no animation. Only the slide type is registered, so
 * callers must pass TransitionType.TRANSITION_SLIDE. Custom animations apply to operations added
 * after they are set, so applyAnimation belongs before add or replace.
 */
package com.obvafen.client.tool;

import android.support.v4.app.FragmentTransaction;

import com.obvafen.client.R;

import java.util.HashMap;
import java.util.Map;

public final class FragmentsTransitionsManager {

    private static FragmentsTransitionsManager instance;
    private Map<Integer, FragmentTransition> transitionsMap;

    /**
     * SlidingTransition is an inner class, so it is created here, where an enclosing manager
     * exists.
     */
    private FragmentsTransitionsManager() {
        transitionsMap = new HashMap<>();
        transitionsMap.put(TransitionType.TRANSITION_SLIDE, new SlidingTransition());
    }

    public static synchronized FragmentsTransitionsManager getInstance() {
        if (instance == null) {
            instance = new FragmentsTransitionsManager();
        }
        return instance;
    }

    public void applyAnimation(FragmentTransaction fragmentTransaction , int transitionType, int transitionDirection) {

        // Unknown types throw AssertionError rather than doing nothing; type 1, for instance,
        // fails because only 0 is registered.
        if (transitionsMap.get(transitionType) == null) {
            throw new AssertionError("Error. Undefined transition type");
        }
        transitionsMap.get(transitionType).applyTransition(fragmentTransaction, transitionDirection);
    }

    public interface FragmentTransition {
        void applyTransition(FragmentTransaction fragmentTransaction, int transitionDirection);
    }

    public abstract class AbsFragmentTransition implements FragmentTransition {

        @Override
        public void applyTransition(FragmentTransaction fragmentTransaction, int direction) {
            // Direction 1 slides forward and 2 slides backward; 0 (DIRECTION_NONE) and any other
            // value fall to applyNoTransition, which leaves the transaction unchanged unless a
            // subclass overrides it.
            switch (direction) {
                case TransitionDirection.DIRECTION_FORWARD: {
                    applyTransitionForward(fragmentTransaction);
                    break;
                }
                case TransitionDirection.DIRECTION_BACKWARD: {
                    applyTransitionBackward(fragmentTransaction);
                    break;
                }
                default: {
                    applyNoTransition(fragmentTransaction);
                }
            }
        }

        protected abstract void applyTransitionForward(FragmentTransaction fragmentTransaction);

        protected abstract void applyTransitionBackward(FragmentTransaction fragmentTransaction);

        protected void applyNoTransition(FragmentTransaction fragmentTransaction) {}

    }

    public class SlidingTransition extends AbsFragmentTransition {
        public SlidingTransition() {
            super();
        }

        @Override
        protected void applyTransitionForward(FragmentTransaction fragmentTransaction) {
            // Forward uses the left-sliding pair for the entering and leaving fragments; the
            // two-argument form sets no pop animations, so back-stack pops do not play these.
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_left_animation_in,
                    R.anim.slide_left_animation_out
            );
        }

        @Override
        protected void applyTransitionBackward(FragmentTransaction fragmentTransaction) {
            // Backward uses the right-sliding pair, mirroring forward.
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_right_animation_in,
                    R.anim.slide_right_animation_out
            );
        }
    }

    /**
     * Keys for transitionsMap.
     */
    public static final class TransitionType {
        public static final int TRANSITION_SLIDE = 0;
    }

    public static final class TransitionDirection {
        public static final int DIRECTION_NONE = 0;
        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;
    }

}
