package app.coupon;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 区切り線の表示を制御するAdapter基底クラス
 */
public abstract class CouponBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 先頭アイテムに区切り線を表示するか否か
     *
     * @return 表示する場合true
     */
    public abstract boolean showsTopDivider();

    /**
     * 末尾アイテムの区切り線を表示しないか否か
     *
     * @return 表示しない場合true
     */
    public abstract boolean hidesBottomDivider();

}
