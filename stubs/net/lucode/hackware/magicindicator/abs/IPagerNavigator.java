/* Stand-in for MagicIndicator's IPagerNavigator (library not served): what a MagicIndicator shows
 * and feeds with the pager's moves. */
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageSelected(int position);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
