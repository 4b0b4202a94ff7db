/* Stand-in for MagicIndicator's BadgePagerTitleView (library not served): a frame around an inner
 * title view that passes the selection on to it. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class BadgePagerTitleView extends FrameLayout implements IPagerTitleView {
    private IPagerTitleView innerPagerTitleView;

    public BadgePagerTitleView(Context context) {
        super(context);
    }

    public IPagerTitleView getInnerPagerTitleView() {
        return innerPagerTitleView;
    }

    /**
     * This stub holds only the inner title. MagicIndicator's BadgePagerTitleView also carries a
     * badge view and its placement rules.
     */
    public void setInnerPagerTitleView(IPagerTitleView innerPagerTitleView) {
        this.innerPagerTitleView = innerPagerTitleView;
        removeAllViews();
        if (innerPagerTitleView instanceof View) {
            addView((View) innerPagerTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    @Override
    public void a(int index, int totalCount) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.a(index, totalCount);
        }
    }

    @Override
    public void b(int index, int totalCount) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.b(index, totalCount);
        }
    }
}
