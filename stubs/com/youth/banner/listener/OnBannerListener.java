/* Stand-in for Banner 1.x's OnBannerListener (library 1.x not served). */
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
