/*
 * Reports an article card tap. index counts within the article list, and position counts within
 * the adapter, where the follow card comes first.
 */
package app.myshop.article;

import net.velnebex.passport.android.model.News;

/**
 * A tap on an article card, before its page opens: the article, whether its follow controls are
 * hidden, its index in the page's list and its adapter position.
 */
public interface ArticleClickListener {
    void onArticleClick(News news, boolean followHidden, int index, int position);
}
