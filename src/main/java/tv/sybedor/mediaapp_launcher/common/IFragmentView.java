/*
 * A screen that FragmentViewManager stacks; resume and pause do nothing by default, and its tag is
 * used to spot duplicates.
 */
package tv.sybedor.mediaapp_launcher.common;

public interface IFragmentView {

    void show();

    void hide();

    default void resume() { }

    default void pause() { }

    String getTag();

    boolean processKeyUp(int keyCode);
}
