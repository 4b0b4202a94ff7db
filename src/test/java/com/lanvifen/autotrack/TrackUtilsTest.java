/*
 * A Robolectric test of the auto-track hooks. A recording listener on TrackConfig collects each
 * event as its name, a space and its JSON properties. The test checks which hook calls produce an
 * event and what the click and page-visit payloads contain.
 */
package com.lanvifen.autotrack;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The auto-track hooks build their events for the pages the app names and hand them to its sink. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackUtilsTest {

    @Test
    public void clicksAndVisibleFragmentsOfNamedPagesReachTheSink() throws Exception {
        List<String> events = new ArrayList<>();
        TrackConfig.INSTANCE.setEventListener((name, properties) -> events.add(name + " " + properties));
        HashMap<String, String> names = new HashMap<>();
        names.put("Activity", "主页");
        names.put("Fragment", "测评列表页");
        // These entries give page names to the plain Activity and Fragment classes used below, and
        // the names appear inside the event names.
        TrackConfig.INSTANCE.addClassNameMap(names);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("开始");

        TrackUtils.trackViewOnClick(button);
        // This button sits on the application context rather than an activity, and the hidden
        // fragment on the next line is in the same position. Both are expected to add nothing,
        // because only two events are asserted.
        TrackUtils.trackViewOnClick(new Button(activity.getApplicationContext()));
        TrackUtils.trackOnHiddenChanged(new Fragment(), true);
        TrackUtils.trackFragmentResume(new Fragment());

        assertEquals(2, events.size());
        // The properties JSON begins after the first space, which separates it from the event
        // name.
        JSONObject click = new JSONObject(events.get(0).substring(events.get(0).indexOf(' ') + 1));
        assertEquals("【主页】点击", click.getString("event"));
        assertEquals("开始", click.getString("element_content"));
        assertEquals("Button", click.getString("element_type"));
        assertEquals("【测评列表页】页面访问 {\"event\":\"【测评列表页】页面访问\",\"into_page_name\":\"测评列表页\"}", events.get(1));
    }
}
