package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An alert rule that fires on the results of a query.
 */
public class AlertRuleQuery extends AlertRule {
    @JsonProperty private QueryTrigger trigger;

    public AlertRuleQuery trigger(QueryTrigger trigger) { this.trigger = trigger; return this; }

    public QueryTrigger getTrigger() { return trigger; }
}
