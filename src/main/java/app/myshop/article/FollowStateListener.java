/*
 * Argument-free callback signalling a changed follow state.
 */
package app.myshop.article;

/**
 * An article was followed or unfollowed: the other pages must reload.
 */
public interface FollowStateListener {
    void onFollowStateChanged();
}
