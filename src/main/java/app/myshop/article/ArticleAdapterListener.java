package app.myshop.article;

/**
 * What the page hands the store article adapter besides its click and follow listeners.
 */
public interface ArticleAdapterListener {
}
