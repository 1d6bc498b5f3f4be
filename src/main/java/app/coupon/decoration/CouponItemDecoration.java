/*
 * Reserves a one-pixel gap below each item of a RecyclerView and draws the divider drawable into
 * it. When the adapter is a CouponBaseAdapter, the line under the first item is dropped if
 * showsTopDivider returns false, and the line under the last item is dropped if hidesBottomDivider
 * returns true. Any other adapter gets a line under every item. getItemOffsets sizes the gaps and
 * onDraw paints the visible ones, and both run the same skip test, so space and lines stay
 * aligned.
 */
package app.coupon.decoration;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.coupon.CouponBaseAdapter;

import tw.com.mujipassport.android.app.R;

/**
 * クーポンRecyclerView用ItemDecoration
 */
public class CouponItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * 区切り線のDrawable
     */
    public final Drawable divider;
    /**
     * 線の高さ
     */
    public final int dividerHeight;

    public CouponItemDecoration(Resources resources) {
        // drawable取得
        this.divider = resources.getDrawable(R.drawable.cart_divider, null);
        // Fixed at one pixel whatever the drawable's own size; onDraw stretches the drawable to
        // the bounds it sets.
        this.dividerHeight = 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Uses the layout position, so the skip test follows what is laid out, even while adapter
        // changes are pending.
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        // showsTopDivider governs the line under item 0. E.g. with five items and
        // hidesBottomDivider true, items 0 to 3 get a one-pixel gap and item 4 gets none.
        if (
            // 先頭で、Adapterが先頭の区切り線を表示しない場合
                (itemPosition == 0
                        && parent.getAdapter() instanceof CouponBaseAdapter
                        && !((CouponBaseAdapter) parent.getAdapter()).showsTopDivider()
                ) ||
                        // 末尾で、Adapterが末尾の区切り線を表示しない場合
                        (itemPosition == parent.getAdapter().getItemCount() - 1
                                && parent.getAdapter() instanceof CouponBaseAdapter
                                && ((CouponBaseAdapter) parent.getAdapter()).hidesBottomDivider())) {
            // 区切り線を表示しないためOffsetなし
            outRect.set(0, 0, 0, 0);
        } else {
            // 設定した高さ分Offsetする
            outRect.set(0, 0, 0, dividerHeight);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's width inside its horizontal padding.
        int right = parent.getWidth() - parent.getPaddingRight();

        // 見えている範囲のアイテムを取得する
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int position = params.getViewLayoutPosition();

            // Same test as in getItemOffsets, so no line is drawn where no space was reserved.
            if (
                // 先頭で、Adapterが先頭の区切り線を表示しない場合
                    (position == 0
                            && parent.getAdapter() instanceof CouponBaseAdapter
                            && !((CouponBaseAdapter) parent.getAdapter()).showsTopDivider()
                    ) ||
                            // 末尾で、Adapterが末尾の区切り線を表示しない場合
                            (position == parent.getAdapter().getItemCount() - 1
                                    && parent.getAdapter() instanceof CouponBaseAdapter
                                    && ((CouponBaseAdapter) parent.getAdapter()).hidesBottomDivider())) {
                continue;
            }

            // The line starts just below the child's bottom margin and follows its translationY,
            // so it moves with items while they animate.
            int dividerTop = view.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(view));
            int dividerBottom = dividerTop + dividerHeight;

            divider.setBounds(left, dividerTop, right, dividerBottom);

            //描画する
            divider.draw(c);
        }

    }


}
