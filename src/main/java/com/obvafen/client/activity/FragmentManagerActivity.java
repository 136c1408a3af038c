/*
 * Keeps its own stack of fragments shown in one container: a push detaches the top fragment and
 * adds the new one, and a pop removes the top and reattaches the one below. The stack is saved by
 * index into the instance state and rebuilt in the same order in onCreate. Subclasses must
 * override getFragmentContentViewId to supply the container, or pushes do nothing, and can react
 * through the push and pop hooks.
 */
package com.obvafen.client.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.obvafen.client.tool.FragmentsTransitionsManager;

import java.util.LinkedList;

public class FragmentManagerActivity extends AppCompatActivity {

    /**
     * The last element is the fragment on screen; the ones before it are detached.
     */
    private LinkedList<Fragment> fragmentsStack = new LinkedList<>();

    private static final String STATE_STACK_SIZE = "fragmentsStackSize";
    private static final String STATE_STACK_ITEM = "fragmentsStackItem";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // Fragments that cannot be restored are skipped, so the rebuilt stack can be shorter
            // than the saved size.
            int size = savedInstanceState.getInt(STATE_STACK_SIZE, 0);
            for(int i = 0; i < size; i++) {
                Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, STATE_STACK_ITEM + i);
                if(fragment != null) { fragmentsStack.addLast(fragment); }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STACK_SIZE, fragmentsStack.size());
        for(int i = 0; i < fragmentsStack.size(); i++) {
            getSupportFragmentManager().putFragment(outState, STATE_STACK_ITEM + i, fragmentsStack.get(i));
        }
    }

    protected boolean isFragmentStackEmpty() {
        return fragmentsStack.isEmpty();
    }

    protected int getFragmentStackSize() {
        return fragmentsStack.size();
    }

    public void pushFragmentToStack(Fragment fragment, Bundle argumentsBundle, String tag) {
        // -1 is the default, meaning no container, so the push is ignored.
        if(getFragmentContentViewId() == -1) { return; }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // 0: no transition, 1: push animation
        FragmentsTransitionsManager.getInstance().applyAnimation(ft, 0, 1);

        Fragment prevFragment = fragmentsStack.peekLast();
        // Detaching keeps the fragment in the manager for a later reattach while its view is
        // dropped.
        if(prevFragment != null) { ft.detach(prevFragment); }

        // The stack changes before commit, and commit runs later, so the hook sees the new stack
        // before the transaction executes.
        fragmentsStack.addLast(fragment);

        fragment.setArguments(argumentsBundle);
        ft.add(getFragmentContentViewId(), fragment, tag);

        ft.commit();

        handleFragmentPushed(fragment);
    }

    public void popFragmentFromStack() {
        if(fragmentsStack.isEmpty()) { return; }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // 0: no transition, 2: pop animation
        FragmentsTransitionsManager.getInstance().applyAnimation(ft, 0, 2);

        // Removed for good, unlike the detach done on push.
        Fragment lastFragment = fragmentsStack.pollLast();
        ft.remove(lastFragment);

        if(!fragmentsStack.isEmpty()) {
            Fragment prevFragment = fragmentsStack.peekLast();
            // Reattaching rebuilds the view of the fragment detached when this one was pushed.
            ft.attach(prevFragment);
        }

        ft.commit();
        handleFragmentPopped(lastFragment);
    }

    public Fragment getCurrentFragment() {
        return !fragmentsStack.isEmpty() ? fragmentsStack.peekLast() : null;
    }

    protected int getFragmentContentViewId() { return -1; }

    protected void handleFragmentPushed(Fragment fragment) {
    }

    protected void handleFragmentPopped(Fragment fragment) {
    }
}
