/*
 * Wraps ContentResolver.call with up to three attempts and reports SecurityException failures both
 * to Answers and to the analytics dispatcher. markFailureTime records a reference timestamp. The
 * first report in the process includes the time elapsed since that mark, grouped into coarse
 * units, while later reports carry only the count and the URI. The two static fields are shared by
 * every caller in the process.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.common.analytics.AnalyticsDispatcher;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class ContentProviderCaller {
    /**
     * Set by markFailureTime. If it was never called it stays 0, so the first span is measured
     * from the epoch and falls into days.
     */
    private static long lastFailureTime;

    /**
     * Set to true on the first report, so only that report carries the time span.
     */
    private static boolean failureReported;
    /**
     * 调用ContentProvider 方法，最多尝试3次，发生SecurityException时打点记录
     **/
    @Nullable
    public static Bundle call(@NonNull Context context, @NonNull Uri uri, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle result = null;
        // Counts attempts that threw SecurityException. It becomes the Reason suffix, for example
        // "SecurityException3" after three failed attempts.
        int count = 0;
        for (int i = 0; i < 3; i++) {
            try {
                result = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
            } catch (SecurityException e) {
                count++;
            } catch (IllegalArgumentException ex) {
                // IllegalArgumentException stops retrying at once and is not counted, so it is
                // never reported.
                break;
            }
            // A null result is retried just like a SecurityException, but it is not counted as a
            // failure.
            if (result != null) {
                break;
            }
            /// 稍等后重试
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /// 发生异常，打点记录
        if (count != 0) {
            // 首次失败时记录距起始时间的间隔
            if (!failureReported) {
                failureReported = true;
                String timeUnit = "s";
                long span = (System.currentTimeMillis() - lastFailureTime) / 1000L;

                // With 45 s elapsed the span is 4 "s". With 1500 s it is 25 minutes, giving 2 "m".
                // With 18000 s it is 300 minutes or 5 hours, giving 2 "h". Anything of a day or
                // more gives whole days.
                if (span < 60) {
                    span = span / 10; // 10秒
                } else {
                    timeUnit = "m";
                    span = span / 60;
                    if (span < 60) {
                        span /= 10l; // 10分钟
                    } else {
                        timeUnit = "h";
                        span /= 60; // 小时
                        if (span < 24) {
                            span /= 2; // 两小时
                        } else {
                            timeUnit = "d";
                            span /= 24; // 天
                        }
                    }
                }
                // Answers logging has its own try block, so a failure there does not stop the
                // analytics event below.
                try {
                    // The Answers attribute key includes the unit (for example "TimeSpans"), while
                    // the analytics event uses a plain "TimeSpan" key.
                    Answers.getInstance().logCustom(new CustomEvent("ContentProviderUtils_Failed").putCustomAttribute("Reason", "SecurityException" + count).putCustomAttribute("TimeSpan" + timeUnit, span + timeUnit).putCustomAttribute("FirstUri", uri.toString()));
                } catch (Throwable e) {
                    Logger2.error(e.getMessage());
                }
                AnalyticsDispatcher.logEventWithPairs("ContentProviderUtils_Failed", "Reason", "SecurityException" + count, "TimeSpan", span + timeUnit, "FirstUri", uri.toString());
            } else {
                try {
                    Answers.getInstance().logCustom(new CustomEvent("ContentProviderUtils_Failed").putCustomAttribute("Reason", "SecurityException" + count).putCustomAttribute("ErrorUri", uri.toString()));
                } catch (Throwable e) {
                    Logger2.error(e.getMessage());
                }
                AnalyticsDispatcher.logEventWithPairs("ContentProviderUtils_Failed", "Reason", "SecurityException" + count, "ErrorUri", uri.toString());
            }
        }

        return result;
    }

    @Nullable
    public static Bundle call(@NonNull Uri uri, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        return call(BFApplication.getContext(), uri, method, arg, extras);
    }

    public static void markFailureTime() {
        lastFailureTime = System.currentTimeMillis();
    }
}
