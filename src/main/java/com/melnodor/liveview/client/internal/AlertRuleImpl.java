package com.melnodor.liveview.client.internal;

import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;

/**
 * The protocol's alert rule seen through the client interface.
 */
public class AlertRuleImpl implements com.melnodor.liveview.client.alert.AlertRule {
    private final AlertRule rule;

    public AlertRuleImpl(AlertRule rule) {
        this.rule = rule;
    }

    @Override
    public String getName() {
        return rule.getName();
    }
}
