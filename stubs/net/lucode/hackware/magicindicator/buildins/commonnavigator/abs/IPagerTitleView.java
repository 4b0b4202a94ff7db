/* Stand-in for MagicIndicator's IPagerTitleView (library not served). The selection callbacks keep
 * the short names the app's title view overrides: a = selected, b = deselected. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void a(int index, int totalCount);

    void b(int index, int totalCount);
}
