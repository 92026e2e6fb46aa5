package com.zalrato.parents.models;

/**
 * One inbox entry: an event together with one student's confirmation of it.
 */
public class DECalendarEventConfirmation {

    private DECalendarEvent event;
    private DECalendarConfirmation confirmation;

    public final DECalendarEvent getEvent() {
        return this.event;
    }

    public final void setEvent(DECalendarEvent event) {
        this.event = event;
    }

    public final DECalendarConfirmation getConfirmation() {
        return this.confirmation;
    }

    public final void setConfirmation(DECalendarConfirmation confirmation) {
        this.confirmation = confirmation;
    }
}
