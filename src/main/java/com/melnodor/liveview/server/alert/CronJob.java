/*
 * A Quartz job that, each time it fires, reads an alert GUID and an AlertService instance from its
 * job data map. It then asks that service to submit the alert's actions, tagging the call as
 * coming from the cron job.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.sb.util.Msg;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cron job that triggers the AlertService to submit actions
 *
 */
public class CronJob implements Job {

    private Logger logger = LoggerFactory.getLogger(CronJob.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDetail jobDetail = jobExecutionContext.getJobDetail();
        String alertGuid = jobDetail.getJobDataMap().getString("alertGUID");
        // The service must have been put into the job data map under "alertService" when the job
        // was scheduled; otherwise only the warning below is logged.
        AlertService alertService = (AlertService) jobDetail.getJobDataMap().get("alertService");
        if (alertService != null) {
            try {
                alertService.submitActions(alertGuid, AlertService.Caller.CRON_JOB_FOR_SUBMITTING_ACTIONS);
            } catch (Exception e) {
                logger.warn(
                        Msg.format("Error while submitting actions from caller {0} to alert service",
                        AlertService.Caller.CRON_JOB_FOR_SUBMITTING_ACTIONS), e);
            }
        } else {
            logger.warn(Msg.format("Not able to get access t alert service from caller {0}",
                    AlertService.Caller.CRON_JOB_FOR_SUBMITTING_ACTIONS));
        }
    }
}
