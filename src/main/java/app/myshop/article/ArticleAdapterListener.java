package app.myshop.article;

/**
 * What the page hands the second article adapter besides its click and follow listeners.
 */
public interface ArticleAdapterListener {
}
