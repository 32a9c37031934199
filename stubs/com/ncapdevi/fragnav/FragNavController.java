// Stand-in for frag-nav's FragNavController (com.ncapdevi:frag-nav), which no registry here serves: one fragment stack per bottom tab in one container.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragNavController {

    public enum TransactionType { PUSH, POP, REPLACE }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private static final String TAG_PREFIX = "fragnav_";
    private static final String KEY_INDEX = "fragnav_index";
    private static final String KEY_TAG_COUNT = "fragnav_tag_count";
    private static final String KEY_STACK = "fragnav_stack_";

    // Shared by every controller of the process, so a new controller can find and drop the fragments of the one before.
    private static int sTagCount;

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final List<Stack<Fragment>> mStacks = new ArrayList<>();
    private List<Fragment> mRootFragments = new ArrayList<>();
    private int mSelectedTab = -1;
    private TransactionListener mTransactionListener;
    private FragNavTransactionOptions mDefaultTransactionOptions;

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    public void setTransactionListener(TransactionListener listener) {
        mTransactionListener = listener;
    }

    public void setRootFragments(List<Fragment> rootFragments) {
        mRootFragments = new ArrayList<>(rootFragments);
    }

    public void setDefaultTransactionOptions(FragNavTransactionOptions options) {
        mDefaultTransactionOptions = options;
    }

    /**
     * Without a saved state, the fragments of any earlier controller are removed and the root of
     * tab index is shown. With one, the stacks are rebuilt from the fragments the FragmentManager
     * restored.
     */
    public void initialize(int index, Bundle savedInstanceState) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        mStacks.clear();
        boolean restore = savedInstanceState != null && savedInstanceState.containsKey(KEY_INDEX);
        if (restore) {
            sTagCount = Math.max(sTagCount, savedInstanceState.getInt(KEY_TAG_COUNT));
            index = savedInstanceState.getInt(KEY_INDEX);
        } else {
            for (int i = 0; i < sTagCount; i++) {
                Fragment old = mFragmentManager.findFragmentByTag(TAG_PREFIX + i);
                if (old != null) {
                    ft.remove(old);
                }
            }
        }
        for (int i = 0; i < mRootFragments.size(); i++) {
            Stack<Fragment> stack = new Stack<>();
            ArrayList<String> tags = restore ? savedInstanceState.getStringArrayList(KEY_STACK + i) : null;
            if (tags != null) {
                for (String tag : tags) {
                    Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                    if (fragment == null) {
                        break;
                    }
                    stack.push(fragment);
                }
            }
            if (stack.isEmpty()) {
                stack.push(mRootFragments.get(i));
            }
            mStacks.add(stack);
        }
        mSelectedTab = Math.min(Math.max(index, 0), mStacks.size() - 1);
        showFragment(ft, getCurrentFrag());
        commit(ft);
    }

    public void switchTab(int index) {
        // An index outside the tabs is ignored here, unlike frag-nav, which throws
        // IndexOutOfBoundsException.
        if (index == mSelectedTab || index < 0 || index >= mStacks.size()) {
            return;
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        hideFragment(ft, getCurrentFrag());
        mSelectedTab = index;
        showFragment(ft, getCurrentFrag());
        if (mTransactionListener != null) {
            mTransactionListener.onTabTransaction(getCurrentFrag(), index);
        }
        commit(ft);
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, mDefaultTransactionOptions);
    }

    public void pushFragment(Fragment fragment, FragNavTransactionOptions options) {
        if (fragment == null || mSelectedTab < 0) {
            return;
        }
        FragmentTransaction ft = beginTransaction(options, false);
        hideFragment(ft, getCurrentFrag());
        mStacks.get(mSelectedTab).push(fragment);
        showFragment(ft, fragment);
        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
        commit(ft);
    }

    public void popFragment() {
        popFragments(1, mDefaultTransactionOptions);
    }

    public void popFragment(FragNavTransactionOptions options) {
        popFragments(1, options);
    }

    public void popFragments(int popDepth) {
        popFragments(popDepth, mDefaultTransactionOptions);
    }

    /**
     * Pops up to popDepth fragments; the root of the tab always stays. The listener gets the
     * fragment that was on top.
     */
    public void popFragments(int popDepth, FragNavTransactionOptions options) {
        // Popping at a tab's root returns quietly here, and a depth below one pops nothing but
        // still notifies the listener, while frag-nav throws UnsupportedOperationException in both
        // cases.
        if (isRootFragment()) {
            return;
        }
        Stack<Fragment> stack = mStacks.get(mSelectedTab);
        FragmentTransaction ft = beginTransaction(options, true);
        Fragment top = stack.peek();
        for (int i = 0; i < popDepth && stack.size() > 1; i++) {
            ft.remove(stack.pop());
        }
        showFragment(ft, stack.peek());
        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(top, TransactionType.POP);
        }
        commit(ft);
    }

    /**
     * Puts fragment in place of the top of the current stack (the root too).
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment == null || mSelectedTab < 0) {
            return;
        }
        Stack<Fragment> stack = mStacks.get(mSelectedTab);
        FragmentTransaction ft = beginTransaction(mDefaultTransactionOptions, false);
        Fragment top = stack.pop();
        if (top.getTag() != null) {
            ft.remove(top);
        }
        stack.push(fragment);
        showFragment(ft, fragment);
        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(fragment, TransactionType.REPLACE);
        }
        commit(ft);
    }

    public void clearStack() {
        popFragments(Integer.MAX_VALUE, mDefaultTransactionOptions);
    }

    public Fragment getCurrentFrag() {
        if (mSelectedTab < 0 || mStacks.isEmpty()) {
            return null;
        }
        Stack<Fragment> stack = mStacks.get(mSelectedTab);
        return stack.isEmpty() ? null : stack.peek();
    }

    /**
     * A copy of the current tab's stack, root first.
     */
    public Stack<Fragment> getCurrentStack() {
        Stack<Fragment> copy = new Stack<>();
        if (mSelectedTab >= 0 && !mStacks.isEmpty()) {
            copy.addAll(mStacks.get(mSelectedTab));
        }
        return copy;
    }

    public int getCurrentStackIndex() {
        return mSelectedTab;
    }

    public boolean isRootFragment() {
        return mSelectedTab < 0 || mStacks.isEmpty() || mStacks.get(mSelectedTab).size() <= 1;
    }

    /**
     * The number of tabs, that is of root fragments.
     */
    public int getSize() {
        return mRootFragments.size();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null || mSelectedTab < 0) {
            return;
        }
        outState.putInt(KEY_INDEX, mSelectedTab);
        outState.putInt(KEY_TAG_COUNT, sTagCount);
        for (int i = 0; i < mStacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : mStacks.get(i)) {
                if (fragment.getTag() == null) {
                    break;
                }
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private FragmentTransaction beginTransaction(FragNavTransactionOptions options, boolean pop) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (options != null) {
            if (pop) {
                ft.setCustomAnimations(options.popEnterAnimation, options.popExitAnimation);
            } else {
                ft.setCustomAnimations(options.enterAnimation, options.exitAnimation);
            }
        }
        return ft;
    }

    // A fragment gets its tag when it is first added, so a tag means it is in the FragmentManager.
    private void showFragment(FragmentTransaction ft, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        if (fragment.getTag() == null) {
            ft.add(mContainerId, fragment, TAG_PREFIX + sTagCount++);
        } else {
            ft.attach(fragment);
        }
    }

    private void hideFragment(FragmentTransaction ft, Fragment fragment) {
        if (fragment != null && fragment.getTag() != null) {
            ft.detach(fragment);
        }
    }

    private void commit(FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        try {
            mFragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Called from inside another transaction: this one runs right after it.
        }
    }
}
