/*
 * Redraws one adapter position when run. FollowToggleTask posts it 300 ms after an unfollow so the
 * lowered count appears.
 */
package app.myshop.article;

/**
 * follow / unfollow 時に項目の再描画を遅延実行するタスク.
 */
public class RefreshItemTask implements Runnable {

    public final MyShopArticleAdapter adapter;

    public final int position;

    public RefreshItemTask(MyShopArticleAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        // position is the adapter position, which counts the message row.
        adapter.notifyItemChanged(position);
    }
}
