/*
 * Wraps an AlertRule as an ALERT resource and keeps its guid, owner, created and last-updated
 * values in step with the base model's fields. Each overridden setter writes the base model first,
 * then mirrors the value into the wrapped rule when one is set, converting between epoch millis
 * and XML calendars through Util_LDM.
 */
package com.melnodor.liveview.server.persistence.model.ldm;

import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.server.persistence.annotations.Content;
import com.melnodor.liveview.server.persistence.annotations.Storage;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * This is a holder class that encapsulate the current JAXB representation
 * beneath the refactored models.
 * </p>
 * 
 */
@Storage(name = "Alert")
@Content(enabled = true)
public class Alert extends LDMModel {

    private static final long serialVersionUID = 7989166160427618451L;
    private AlertRule alertRule;

    public Alert(AlertRule alertRule) {
        super(LDMResources.ALERT);

        // Must come before the setters below, because their null checks would otherwise skip the
        // rule and only the base fields would be set.
        this.alertRule = alertRule;

        // initialize the base model
        setGuid(alertRule.getGuid());
        setAuthor(alertRule.getOwner());
        setCreatedDate(alertRule.getCreated());
        setModifiedDate(alertRule.getLastUpdated());
    }

    /**
     * Leaves the rule null, so the setters only touch the base model until setAlertRule is called.
     */
    public Alert() {
        super(LDMResources.ALERT);
    }

    public AlertRule getAlertRule() {
        return alertRule;
    }

    public void setAlertRule(AlertRule alertRule) {
        this.alertRule = alertRule;
    }

    @Override
    public void setGuid(String guid) {
        super.setGuid(guid);

        if (alertRule != null)
            alertRule.setGuid(guid);
    }

    @Override
    public void setAuthor(String author) {
        super.setAuthor(author);

        if (alertRule != null)
            alertRule.setOwner(author);
    }

    @Override
    public void setCreatedDate(Long createdDate) {
        super.setCreatedDate(createdDate);

        // A null date gives a null calendar, so clearing the base date also clears the rule's
        // created value.
        if (alertRule != null)
            alertRule.setCreated(Util_LDM.getCalendar(createdDate));
    }

    public void setCreatedDate(XMLGregorianCalendar createdDate) {
        // getMillis maps a null calendar to null, so the base date and the rule are cleared
        // together.
        super.setCreatedDate(Util_LDM.getMillis(createdDate));

        if (alertRule != null)
            alertRule.setCreated(createdDate);
    }

    @Override
    public void setModifiedDate(Long modifiedDate) {
        super.setModifiedDate(modifiedDate);

        if (alertRule != null)
            alertRule.setLastUpdated(Util_LDM.getCalendar(modifiedDate));
    }

    public void setModifiedDate(XMLGregorianCalendar modifiedDate) {
        super.setModifiedDate(Util_LDM.getMillis(modifiedDate));

        if (alertRule != null)
            alertRule.setLastUpdated(modifiedDate);
    }

    @Override
    public String toString() {
        return super.toString() + " " + alertRule;
    }
}
