/*
 * Keeps one process-wide stack of IFragmentView screens. Only the top screen is resumed and
 * receives key events. add pauses the top and pushes the new screen; hideAndAdd also pauses and
 * hides every screen below it. remove pops a screen and shows and resumes the new top. The bottom
 * screen acts as a root that only clear removes. Only getInstance is synchronized; the stack
 * methods are not.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.view.KeyEvent;

import java.util.Stack;

public class FragmentViewManager {

    /**
     * The bottom element is the root; remove and toRoot never pop it.
     */
    private final Stack<IFragmentView> viewStack = new Stack<>();

    private static FragmentViewManager manager;

    public static synchronized FragmentViewManager getInstance(){
        if ( manager == null ) {
            manager = new FragmentViewManager();
        }
        return manager;
    }

    private FragmentViewManager() { }

    public void resume() {
        if (!viewStack.isEmpty()){
            viewStack.peek().resume();
        }
    }

    public void pause() {
        if (!viewStack.isEmpty()){
            viewStack.peek().pause();
        }
    }

    public boolean isItTop(String tag) {
        if ( viewStack.empty() || tag == null){
            return false;
        }

        return tag.equals( viewStack.peek().getTag() );
    }

    public void toRoot () {
        // remove refuses to pop at size 1, so this loop always leaves the root in place.
        while ( viewStack.size() > 1 ){
            remove();
        }
    }

    /**
     * The first screen is pushed without any tag check. Later screens are refused if either tag is
     * null or equals the top's tag. A tag deeper in the stack is not checked, so it can be pushed
     * again.
     */
    public void add (IFragmentView fragment) {
        if ( viewStack.empty()) {
            viewStack.push(fragment);
            fragment.show();
            fragment.resume();
            return;
        }

        final IFragmentView topFragment = viewStack.peek();
        final String tag = topFragment.getTag();
        final String fragmentTag = fragment.getTag();

        if (tag == null || fragmentTag == null) {
            return;
        }

        if (tag.equals(fragmentTag)) {
            return;
        }

        // The old top is paused but stays shown beneath the new screen.
        topFragment.pause();
        viewStack.push(fragment);
        fragment.show();
        fragment.resume();
    }

    public void hideAndAdd (IFragmentView fragment) {
        if ( viewStack.empty()) {
            viewStack.push(fragment);
            fragment.show();
            fragment.resume();
            return;
        }
        final IFragmentView topFragment = viewStack.peek();
        final String tag = topFragment.getTag();
        final String fragmentTag = fragment.getTag();

        if (tag == null || fragmentTag == null) {
            return;
        }

        if (tag.equals(fragmentTag)) {
            return;
        }

        // Iterating a Stack runs from bottom to top, and already paused screens are paused again.
        for (IFragmentView view : viewStack) {
            view.pause();
            view.hide();
        }
        viewStack.push(fragment);
        fragment.show();
        fragment.resume();
    }

    public void remove() {
        if (viewStack.empty() || viewStack.size() == 1) {
            return;
        }

        IFragmentView fragment = viewStack.pop();
        fragment.pause();
        fragment.hide();

        if (!viewStack.empty()) {
            IFragmentView fragmentTop = viewStack.peek();
            // show is needed because hideAndAdd may have hidden this screen.
            fragmentTop.show();
            fragmentTop.resume();
        }
    }

    public void clear() {
        // toRoot pauses and hides each upper screen. The root is then dropped without being paused
        // or hidden.
        toRoot();
        viewStack.clear();
    }

    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if ( viewStack.empty()){
            return false;
        }
        // With an empty stack it returns false, so the caller can handle the key itself.
        return viewStack.peek().processKeyUp(keyCode);
    }

    @Override
    public String toString() {
        if (viewStack.isEmpty()) {
            return "it is empty";
        }

        final StringBuilder builder = new StringBuilder();

        // Lists the stack from bottom to top, for example "tag: home, tag: search, ".
        for (IFragmentView view : viewStack) {
            builder.append("tag: ").append(view.getTag()).append(", ");
        }

        return builder.toString();
    }
}
