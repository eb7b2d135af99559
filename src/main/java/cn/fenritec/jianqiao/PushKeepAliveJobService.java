/*
 * Schedules a persisted 15-minute periodic job that needs a network and is never scheduled twice;
 * each run restarts the push service while a session exists, and otherwise cancels the job.
 */
package cn.fenritec.jianqiao;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * 兜底 JobScheduler：每 15 分钟触发一次，有会话时拉起推送服务，否则取消自身。
 */
public final class PushKeepAliveJobService extends JobService {

    /**
     * Fixed id shared by schedule, cancel and getPendingJob, so all three address the same job.
     */
    private static final int JOB_ID = KeepAliveHelper.KEEP_ALIVE_JOB_ID;

    public static void schedule(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        try {
            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            JobInfo existing = js.getPendingJob(JOB_ID);
            if (existing != null) return; // 已存在则不重复调度
            ComponentName name = new ComponentName(app, PushKeepAliveJobService.class);
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, name)
                    .setPeriodic(KeepAliveHelper.KEEP_ALIVE_INTERVAL_MS)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            js.schedule(b.build());
        } catch (Throwable ignored) {
        }
    }

    public static void cancel(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        try {
            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            if (ApiClient.hasAnySession(this)) {
                ChatPushService.startOrReconnect(this, false);
            } else {
                cancel(this);
            }
        } catch (Throwable ignored) {
        }
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to retry a stopped run; the periodic schedule stays.
        return false;
    }
}
