package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An alert rule that fires on a cron schedule.
 */
public class AlertRuleCron extends AlertRule {
    @JsonProperty private String trigger;

    public AlertRuleCron trigger(String trigger) { this.trigger = trigger; return this; }

    public String getTrigger() { return trigger; }
}
