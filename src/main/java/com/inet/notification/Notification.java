package com.inet.notification;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

/**
 * Data structure representing a notification.
 */
@JsonData
public class Notification {
    /**
     * Fields are filled by the constructor or setters; the private no-argument constructor below
     * lets the JSON layer create an empty instance and set them.
     */
    private String       title;
    private String       message;
    private GUID         id;
    private long         created;
    /**
     * Starts as "system", the same fallback used by setGroupingKey and by generator user
     * filtering, so an ungrouped notification still matches a group.
     */
    private String       groupingKey = "system";
    private String       targetUrl;
    private boolean      permanent;
    private boolean      critical;
    /**
     * A new notification starts unread until setUnread(false) is called.
     */
    private boolean      unread      = true;
    /**
     * Set to true by NotificationManager.runGenerator for every notification a generator creates.
     */
    private boolean      fromGenerator = false;

    /**
     * Create a new notification.
     * @param title the display value for the title of the notification
     * @param message the display value for the message of the notification
     */
    public Notification( String title, String message ) {
        this.title = title;
        this.message = message;
        // Each notification gets a fresh id, but generated notifications later get the generator
        // id, so all of them from one generator share it.
        id = GUID.generateNew();
        // Creation time in epoch milliseconds; setCreated can overwrite it, for example when
        // restoring a stored value.
        this.created = System.currentTimeMillis();
    }

    /**
     * Set the display value for the title of the notification.
     * @param title the title
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * Set the display value for the message of the notification.
     * @param message the message
     */
    public void setMessage( String message ) {
        this.message = message;
    }

    /**
     * Set the id of the notification.
     * 
     * @param id the id of the notification
     */
    public void setId( GUID id ) {
        // Overwriting the id is how generated notifications take the generator id.
        this.id = id;
    }

    /**
     * Get the id of the notification.
     * 
     * @return the id of the notification
     */
    public GUID getId() {
        return id;
    }

    /**
     * Set time of creation of the notification.
     * @param created the creation time
     */
    public void setCreated( long created ) {
        this.created = created;
    }

    /**
     * Time of creation of the notification.
     * @return the creation time
     */
    public long getCreated() {
        return created;
    }

    /**
     * Get the display value for the title of the notification.
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the display value for the message of the notification.
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get a key to group notifications.
     * 
     * @return the key
     */
    public String getGroupingKey() {
        return groupingKey;
    }

    /**
     * Set a key to group notifications. An empty key is replaced by "system".
     * 
     * @param groupingKey the key to group notifications.
     */
    public void setGroupingKey( String groupingKey ) {
        // Both null and empty keys become "system", so this setter never stores an empty key.
        // Direct field defaults and JSON restore do not pass through here.
        if (StringFunctions.isEmpty( groupingKey )) {
            groupingKey = "system";
        }
        this.groupingKey = groupingKey;
    }

    /**
     * Flag to indicate that this notification should stay permanently.
     * @return true if the notification is permanent
     */
    public boolean isPermanent() {
        return permanent;
    }

    /**
     * Flag to indicate that this notification should stay permanently.
     * @param permanent true if the notification is permanent
     */
    public void setPermanent( boolean permanent ) {
        this.permanent = permanent;
    }

    /**
     * Get the information that this a critical notification. Meaning that this information is very important for the user.
     * 
     * @return true if this is a critical information
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Set the information that this a critical notification. Meaning that this information is very important for the user.
     * 
     * @param critical true if this is a critical information
     */
    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    /**
     * Set the flag that indicated whether a notification is unread or not.
     * 
     * @param unread true if notification is unread, otherwise false
     */
    public void setUnread( boolean unread ) {
        this.unread = unread;
    }

    /**
     * Get the flag that indicated whether a notification is unread or not.
     * 
     * @return true if notification is unread, otherwise false
     */
    public boolean isUnread() {
        return unread;
    }

    /**
     * Set the flag that indicated whether the notification comes from a generator.
     * 
     * @param fromGenerator true if notification comes from a generator, otherwise false
     */
    public void setFromGenerator( boolean fromGenerator ) {
        this.fromGenerator = fromGenerator;
    }

    /**
     * Get the flag that indicated whether the notification comes from a generator.
     * 
     * @return true if notification comes from a generator, otherwise false
     */
    public boolean isFromGenerator() {
        return fromGenerator;
    }

    /**
     * Set a url that should be opened when the notification is clicked.
     * 
     * @param targetUrl the target url
     */
    public void setTargetUrl( String targetUrl ) {
        this.targetUrl = targetUrl;
    }

    /**
     * Get the url that should be opened when the notification is clicked.
     * 
     * @return the target url
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Used only for instance creation without arguments, such as JSON deserialization; fields then
     * keep their declared defaults until set.
     */
    private Notification() {

    }

}
