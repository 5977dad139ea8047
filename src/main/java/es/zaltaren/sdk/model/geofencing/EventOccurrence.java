package es.zaltaren.sdk.model.geofencing;

import java.util.Date;

/**
 * An event shown to this device, with when the user clicked it or converted.
 */
public class EventOccurrence {

    private final long id;
    private final String phoneId;
    private final Date whenClicked;
    private final Date whenConverted;

    public EventOccurrence(long id, String phoneId, Date whenClicked, Date whenConverted) {
        this.id = id;
        this.phoneId = phoneId;
        this.whenClicked = whenClicked;
        this.whenConverted = whenConverted;
    }

    public long getId() {
        return id;
    }

    /**
     * The device's encoded MAC address.
     */
    public String getPhoneId() {
        return phoneId;
    }

    public Date getWhenClicked() {
        return whenClicked;
    }

    public Date getWhenConverted() {
        return whenConverted;
    }
}
