/*
 * Page categories, each carrying a fixed integer code from 0 to 4.
 */
package app.url;

public enum PageType {
    OtherList(0), OtherDetail(1), ProductList(2),
    ProductDetail(3), SettingProcess(4);

    public int type;

    PageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
