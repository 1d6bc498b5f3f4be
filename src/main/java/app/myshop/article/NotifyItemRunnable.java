/*
 * Wraps a redraw of the adapter item at position in a Runnable, so the redraw can be posted to run
 * later.
 */
package app.myshop.article;

public class NotifyItemRunnable implements Runnable {
    public final MyShopStoreArticleAdapter adapter;
    public final int position;

    public NotifyItemRunnable(MyShopStoreArticleAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        adapter.notifyItemChanged(position);
    }
}
