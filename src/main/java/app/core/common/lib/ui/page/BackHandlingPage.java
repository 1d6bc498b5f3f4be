package app.core.common.lib.ui.page;

/**
 * A screen that may consume the Back press itself. The host activity asks the visible fragment
 * before it pops or finishes.
 */
public interface BackHandlingPage {
    /**
     * @return true when this screen handled Back, so the host does nothing more
     */
    boolean handleBack();
}
