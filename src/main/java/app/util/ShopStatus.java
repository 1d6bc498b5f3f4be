/*
 * Three sheet heights mapped to the integer codes 0, 1 and 2, which grow with the sheet's height.
 */
package app.util;

/**
 * Heights of the shop map's bottom sheet: at its lowest peek, at its highest peek, or fully open.
 */
public enum ShopStatus {
    MIN(0),
    MAX(1),
    FULL(2);

    final Integer status;

    ShopStatus(int status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
