/*
 * Exposes Android usage statistics, app icons, usage-limit rules and related settings screens to a
 * Capacitor web layer. Usage queries, icon rendering and limit checks run on a new thread that
 * resolves the call itself; settings intents and limit storage run on the calling thread. Per-day
 * usage and labels come from UsageCalc. Limit rules are written into LimitChecker's
 * SharedPreferences before LimitChecker.schedule is called, and a later LimitChecker.run, on
 * demand through checkNow, works from that shared state.
 */
package com.galnonor.daybook;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

@CapacitorPlugin(name = "UsageStats")
public class UsageStatsPlugin extends Plugin {

    @PluginMethod
    public void hasPermission(PluginCall call) {
        JSObject ret = new JSObject();
        // The boolean from UsageCalc is returned under the key "granted".
        ret.put("granted", UsageCalc.hasPermission(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Context ctx = getContext();
        // Try the per-app screen first, then fall back to the full list.
        try {
            Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The package data narrows the screen to this app's entry; if starting it throws, the
            // catch below retries the same action without data.
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignored) {
                // Returning after the reject keeps the resolve at the end from also finishing the
                // call.
                call.reject("Could not open the Usage access screen");
                return;
            }
        }
        call.resolve();
    }

    // Daily foreground usage for the last N days, in one shot, newest first.
    @PluginMethod
    public void getUsage(PluginCall call) {
        // Clamps the requested count to 1..14 with 10 as default, so 30 becomes 14 and 0 or -5
        // becomes 1.
        int days = Math.max(1, Math.min(14, call.getInt("days", 10)));
        new Thread(() -> {
            Context ctx = getContext();
            // The permission is checked on the worker thread, and the rejection carries the code
            // NO_PERMISSION so the caller can tell it apart.
            if (!UsageCalc.hasPermission(ctx)) {
                call.reject("Usage access is off", "NO_PERMISSION");
                return;
            }
            Set<String> ignored = UsageCalc.ignoredPackages(ctx);
            JSObject out = new JSObject();
            JSObject daysObj = new JSObject();
            JSObject labels = new JSObject();
            long now = System.currentTimeMillis();

            for (int i = 0; i < days; i++) {
                // Iteration i covers dayStart(now, -i) up to dayStart(now, -i + 1), so i = 0 ends
                // at offset 1 and each later i moves the window back one offset.
                long start = UsageCalc.dayStart(now, -i);
                long end = UsageCalc.dayStart(now, -i + 1);
                Map<String, Long> usage = UsageCalc.foreground(ctx, start, end);
                JSObject day = new JSObject();
                for (Map.Entry<String, Long> e : usage.entrySet()) {
                    // Skip ignored packages and anything used for less than
                    // a second.
                    if (ignored.contains(e.getKey())) continue;
                    if (e.getValue() < 1000) continue;
                    day.put(e.getKey(), e.getValue());
                    // Labels are looked up once per package across all days, so a package seen on
                    // several days costs one label call.
                    if (!labels.has(e.getKey())) {
                        labels.put(e.getKey(), UsageCalc.label(ctx, e.getKey()));
                    }
                }
                // Each day is keyed by dateKey of its start; a day with no qualifying packages is
                // still added as an empty object.
                daysObj.put(UsageCalc.dateKey(start), day);
            }

            out.put("days", daysObj);
            out.put("labels", labels);
            // The plugin's own package name is returned so the caller can single it out among the
            // usage entries.
            out.put("own", ctx.getPackageName());
            call.resolve(out);
        }).start();
    }

    // App icons as small PNG data URLs.
    @PluginMethod
    public void getIcons(PluginCall call) {
        // With no "packages" argument the loop has nothing to do and an empty object is resolved.
        JSArray pkgs = call.getArray("packages", new JSArray());
        new Thread(() -> {
            JSObject out = new JSObject();
            PackageManager pm = getContext().getPackageManager();
            try {
                // If converting the array throws, the outer catch swallows it and whatever icons
                // were already collected are still resolved.
                for (Object o : pkgs.toList()) {
                    String pkg = String.valueOf(o);
                    try {
                        Drawable d = pm.getApplicationIcon(pkg);
                        // Drawing the drawable onto a fixed 72x72 canvas yields one bitmap format
                        // for any icon type; the quality value of 100 has no effect for PNG.
                        Bitmap bmp = Bitmap.createBitmap(
                                72, 72, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        d.setBounds(0, 0, 72, 72);
                        d.draw(canvas);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        out.put(pkg, "data:image/png;base64,"
                                + Base64.encodeToString(
                                        bos.toByteArray(), Base64.NO_WRAP));
                    } catch (Exception ignored) { /* no icon for this pkg */ }
                }
            } catch (Exception ignored) {}
            // A package whose icon failed simply has no key in the result.
            call.resolve(out);
        }).start();
    }

    // Stores the limit rules for the background worker, and schedules it.
    @PluginMethod
    public void setLimits(PluginCall call) {
        String limits = call.getString("limits", "[]");
        int weekStart = call.getInt("weekStart", 6);
        String channel = call.getString("channel", "daybook_screen");

        boolean anyEnabled = false;
        try {
            // The JSON is parsed only to validate it and find anyEnabled; a rule without "enabled"
            // counts as enabled, and a non-object entry throws so nothing is stored.
            JSONArray arr = new JSONArray(limits);
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).optBoolean("enabled", true)) {
                    anyEnabled = true;
                }
            }
        } catch (Exception e) {
            call.reject("Bad limits data");
            return;
        }

        // The raw limits string is stored unchanged, and apply writes it asynchronously.
        SharedPreferences prefs = LimitChecker.prefs(getContext());
        prefs.edit()
                .putString("limits", limits)
                .putInt("weekStart", weekStart)
                .putString("channel", channel)
                .apply();
        // Receives whether at least one rule is enabled, so [] or all-disabled rules pass false.
        LimitChecker.schedule(getContext(), anyEnabled);
        call.resolve();
    }

    // Runs the limit check on demand.
    @PluginMethod
    public void checkNow(PluginCall call) {
        new Thread(() -> {
            // The strings returned by the check are sent back as the "sent" array.
            List<String> fired = LimitChecker.run(getContext());
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            for (String s : fired) arr.put(s);
            ret.put("sent", arr);
            call.resolve(ret);
        }).start();
    }

    // Opens the most specific usage-timer screen it can find: the app's own
    // "App timer" page, then Digital Wellbeing / Forest, then app details.
    @PluginMethod
    public void openAppTimer(PluginCall call) {
        Context ctx = getContext();
        String pkg = call.getString("pkg", "");
        // Order sets priority; getLaunchIntentForPackage gives null when that app is not
        // installed, and the loop skips those entries.
        Intent[] candidates = new Intent[] {
                new Intent("android.settings.action.APP_USAGE_SETTINGS")
                        .putExtra(Intent.EXTRA_PACKAGE_NAME, pkg),
                ctx.getPackageManager()
                        .getLaunchIntentForPackage("com.google.android.apps.wellbeing"),
                ctx.getPackageManager()
                        .getLaunchIntentForPackage("com.samsung.android.forest"),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg)),
        };
        for (Intent i : candidates) {
            if (i == null) continue;
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                JSObject r = new JSObject();
                // Reports the action of the intent that opened, or "wellbeing" when that intent
                // has no action.
                r.put("opened", i.getAction() == null ? "wellbeing" : i.getAction());
                call.resolve(r);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try the next candidate
            }
        }
        // Reached only when every candidate was null or failed with one of the two caught
        // exceptions.
        call.reject("No app timer found on this phone");
    }
}
