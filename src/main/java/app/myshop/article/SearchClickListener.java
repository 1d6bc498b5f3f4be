/*
 * Single-method callback; the article fragment implements it to open shop search modally.
 */
package app.myshop.article;

/**
 * A tap on the "no followed shop" row: the page opens the shop search.
 */
public interface SearchClickListener {
    void onSearchClick();
}
