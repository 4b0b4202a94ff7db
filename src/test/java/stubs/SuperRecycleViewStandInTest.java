package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.superrecycleview.superlibrary.adapter.BaseViewHolder;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;
import com.superrecycleview.superlibrary.sidebar.bean.BaseIndexPinyinBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list stand-in the school, course and race lists rest on: header offset, refresh, load more, index letters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SuperRecycleViewStandInTest {
    private final List<String> events = new ArrayList<>();

    private static class School extends BaseIndexPinyinBean {
        final String name;

        School(String name) {
            this.name = name;
        }

        @Override
        public String getTarget() {
            return name;
        }
    }

    private class NamesAdapter extends SuperBaseAdapter<String> {
        NamesAdapter(List<String> names) {
            super(null, names);
        }

        @Override
        protected void convert(BaseViewHolder holder, String item, int position) {
            holder.setText(android.R.id.text1, position + ":" + item);
        }

        @Override
        protected int getItemViewLayoutId(int position, String item) {
            return android.R.layout.simple_list_item_1;
        }
    }

    private SuperRecyclerView list(Activity activity, NamesAdapter adapter) {
        SuperRecyclerView list = new SuperRecyclerView(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.setLoadingListener(new SuperRecyclerView.LoadingListener() {
            @Override
            public void onRefresh(SuperRecyclerView view) {
                events.add("refresh");
            }

            @Override
            public void onLoadMore(SuperRecyclerView view) {
                events.add("more");
            }
        });
        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void rowsSitUnderTheHeaderAndClicksCountIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NamesAdapter adapter = new NamesAdapter(new ArrayList<>(Arrays.asList("a", "b", "c")));
        SuperRecyclerView list = list(activity, adapter);
        assertEquals(5, adapter.getItemCount());
        list.setLoadMoreEnabled(false);
        assertEquals(4, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        View second = list.getLayoutManager().findViewByPosition(2);
        assertEquals("1:b", ((TextView) second).getText().toString());
        adapter.setOnItemClickListener((view, position) -> events.add("click " + position));
        second.performClick();
        assertEquals(Arrays.asList("click 2"), events);

        View empty = new View(activity);
        list.setEmptyView(empty);
        adapter.setDatas(null);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void pullingDownAtTheTopRefreshesAndTheEndLoadsMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SuperRecyclerView list = list(activity, new NamesAdapter(new ArrayList<>(Arrays.asList("a", "b"))));
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 600, 0));
        assertEquals(Arrays.asList("refresh"), events);
        list.completeRefresh();

        list.onScrollStateChanged(SuperRecyclerView.SCROLL_STATE_IDLE);
        list.onScrollStateChanged(SuperRecyclerView.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("refresh", "more"), events);
        list.setNoMore(true, 0xFF000000);
        list.onScrollStateChanged(SuperRecyclerView.SCROLL_STATE_IDLE);
        assertEquals(2, events.size());
    }

    @Test
    public void schoolsAreFiledUnderThePinyinInitial() {
        assertEquals("B", BaseIndexPinyinBean.indexTagOf(new School("北京市第一中学")));
        assertEquals("S", BaseIndexPinyinBean.indexTagOf(new School("上海中学")));
        assertEquals("A", BaseIndexPinyinBean.indexTagOf(new School("abc school")));
        assertEquals("#", BaseIndexPinyinBean.indexTagOf(new School("1st")));
        assertTrue("#".equals(BaseIndexPinyinBean.indexTagOf(new School(null))));
    }
}
