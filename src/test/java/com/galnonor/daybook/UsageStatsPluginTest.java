package com.galnonor.daybook;

import static com.galnonor.daybook.Example.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsPluginTest {
    private static final long HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();

    private static long day(int offset) {
        return UsageCalc.dayStart(System.currentTimeMillis(), offset);
    }

    private void use(String pkg, long from, long ms) {
        var usm = shadowOf(app.getSystemService(UsageStatsManager.class));
        usm.addEvent(pkg, from, Event.ACTIVITY_RESUMED);
        usm.addEvent(pkg, from + ms, Event.ACTIVITY_PAUSED);
    }

    private static void check(String answer, String method, String data) throws Exception {
        assertEquals(answer.replace('\'', '"'), call(method, data));
    }

    @Test
    public void getUsageSplitsDaysAtMidnight() throws Exception {
        use("com.blink", day(-1), 999);
        use("com.maps", day(-1) - HOUR / 6, HOUR / 2);
        check(String.format("{'days':{'%s':{},'%s':{'com.maps':1200000},'%s':{'com.maps':600000}},'labels':"
                + "{'com.maps':'com.maps'},'own':'%s'}", UsageCalc.dateKey(day(0)), UsageCalc.dateKey(day(-1)),
                UsageCalc.dateKey(day(-2)), app.getPackageName()), "getUsage", "{days: 3}");
    }

    @Test
    public void withoutUsageAccessGetUsageIsRejected() throws Exception {
        check("{'granted':true}", "hasPermission", "{}");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        check("rejected: Usage access is off NO_PERMISSION", "getUsage", "{}");
    }

    @Test
    public void getIconsGivesPngsOfInstalledAppsOnly() throws Exception {
        shadowOf(app.getPackageManager()).setApplicationIcon("com.chat", new ColorDrawable());
        assertTrue(call("getIcons", "{packages: ['com.chat', 'com.gone']}")
                .matches("\\{\"com.chat\":\"data:image\\\\/png;base64,iVBORw0KGgo[^\"]+\"}"));
    }

    @Test
    public void screensOpenForUsageAccessAndAppTimers() throws Exception {
        check("{}", "openSettings", "{}");
        check("{'opened':'android.settings.action.APP_USAGE_SETTINGS'}", "openAppTimer", "{pkg: 'com.chat'}");
        shadowOf(app).checkActivities(true);
        check("rejected: No app timer found on this phone", "openAppTimer", "{}");
    }

    @Test
    public void reachedLimitsAreSentOncePerPeriod() throws Exception {
        check("rejected: Bad limits data", "setLimits", "{limits: '[1]'}");
        use("com.chat", day(-3), HOUR);
        use("com.chat", day(-2), HOUR);
        // The week starts two days ago, so that its uses lie in the past at any hour.
        int weekStart = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 4) % 7;
        call("setLimits", "{weekStart: " + weekStart + ", limits: \"[{pkg: 'com.chat', minutes: 60, period: 'week'},"
                + " {pkg: 'com.chat', minutes: 61, period: 'week'}, {pkg: 'com.chat', minutes: 1},"
                + " {pkg: 'com.maps', minutes: 60, period: 'week'}]\"}");
        check("{'sent':['com.chat']}", "checkNow", "{}");
        use("com.maps", day(-2), HOUR);
        // Android hands the alarm's broadcast to the manifest's receiver.
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        var notes = shadowOf(app.getSystemService(NotificationManager.class));
        for (int i = 0; i < 100 && notes.size() < 2; i++) Thread.sleep(50);
        assertEquals(2, notes.size());
        check("{'sent':[]}", "checkNow", "{}");
        call("setLimits", "{limits: \"[{enabled: false}]\"}");
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}
