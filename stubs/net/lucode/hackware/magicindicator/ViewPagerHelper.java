/* Stand-in for MagicIndicator's ViewPagerHelper (library not served): forwards a ViewPager's
 * moves to the indicator's navigator. */
package net.lucode.hackware.magicindicator;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerHelper {
    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (magicIndicator.getNavigator() != null) {
                    magicIndicator.getNavigator().onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (magicIndicator.getNavigator() != null) {
                    magicIndicator.getNavigator().onPageSelected(position);
                }
            }

            // Scroll-state changes are dropped here, unlike the library's ViewPagerHelper, which
            // passes them on to the navigator.
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
