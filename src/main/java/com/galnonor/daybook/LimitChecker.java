package com.galnonor.daybook;

import android.app.*;
import android.content.*;
import android.os.SystemClock;

import java.util.*;

import org.json.*;

// The background limit check, woken by an alarm every 15 minutes while any rule is enabled.
public class LimitChecker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reading usage events is too slow for the main thread.
        PendingResult result = goAsync();
        new Thread(() -> {
            run(context);
            result.finish();
        }).start();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("daybook_limits", Context.MODE_PRIVATE);
    }

    static void schedule(Context ctx, boolean on) {
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, LimitChecker.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        if (on) {
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        } else {
            alarms.cancel(pi);
        }
    }

    // Notifies each reached limit once a period, and lists their packages.
    static List<String> run(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        List<String> sent = new ArrayList<>();
        JSONArray rules;
        try {
            rules = new JSONArray(prefs.getString("limits", "[]"));
        } catch (Exception e) {
            return sent;
        }
        long now = System.currentTimeMillis();
        String channel = prefs.getString("channel", "daybook_screen");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // weekStart numbers days as JavaScript does, from Sunday 0; Calendar's Sunday is 1.
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        long week = UsageCalc.dayStart(now, -((weekday - prefs.getInt("weekStart", 6) + 7) % 7));
        Map<Long, Map<String, Long>> usage = new HashMap<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (!rule.optBoolean("enabled", true)) continue;
            String pkg = rule.optString("pkg");
            long limit = rule.optLong("minutes");
            long start = "week".equals(rule.optString("period")) ? week : UsageCalc.dayStart(now, 0);
            long used = usage.computeIfAbsent(start, s -> UsageCalc.foreground(ctx, s, now))
                    .getOrDefault(pkg, 0L);
            String key = "sent:" + rule;
            String period = UsageCalc.dateKey(start);
            if (used < limit * 60000 || period.equals(prefs.getString(key, null))) continue;

            if (nm.getNotificationChannel(channel) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        channel, "Screen time", NotificationManager.IMPORTANCE_DEFAULT));
            }
            nm.notify(key, 0, new Notification.Builder(ctx, channel)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(UsageCalc.label(ctx, pkg))
                    .setContentText(used / 60000 + " of " + limit + " minutes used")
                    .build());
            prefs.edit().putString(key, period).apply();
            sent.add(pkg);
        }
        return sent;
    }
}
