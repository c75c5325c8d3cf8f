/*
 * A health status entry for one module and subsystem: a status, a message, a read flag and an
 * optional event that is kept out of JSON. HealthRecordBuilder creates records, stamping each with
 * a fresh random UUID, the current time unless one was given, and read set to false. The setters
 * let a caller or Jackson fill or change fields afterwards. The event can only be set through the
 * builder, because the record itself has no setter for it.
 */
package wc.config.data.health;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.ZonedDateTime;
import java.util.UUID;

import wc.utils.event.WCEvent;

public class HealthRecord {

    public static enum HealthStatus { OK, ERROR, WARNING }

    private String uuid;
    /**
     * The builder never sets this, so built records carry null here until setInstanceUuid is
     * called.
     */
    private String instanceUuid;
    private ZonedDateTime timestamp;
    private String module;
    private String subSystem;
    private HealthStatus status;
    private String statusMessage;
    /**
     * Always false on a freshly built record; only setRead changes it.
     */
    private boolean read;
   
    @JsonIgnore
    private WCEvent eventNotification;    

    /**
     * Leaves every field null or false, unlike build, which fills in uuid, timestamp and read.
     */
    public HealthRecord() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public String getModule() {
        return module;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public HealthStatus getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isRead() {
        return read;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public void setTimestamp(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public void setStatus(HealthStatus status) {
        this.status = status;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public WCEvent getEventNotification()
    {
        return eventNotification;
    }
    

    @Override
    public String toString() {
        // The event notification is left out of the text.
        return "HealthRecord{"
                + "read=" + read
                + ", uuid=" + uuid
                + ", instanceUuid=" + instanceUuid
                + ", timestamp=" + timestamp
                + ", module=" + module
                + ", subSystem=" + subSystem
                + ", status=" + status
                + ", statusMessage=" + statusMessage
                + '}';
    }

    public static HealthRecordBuilder newBuilder() {
        return new HealthRecordBuilder();
    }

    /**
     * Holds only caller-supplied values; uuid, read and instanceUuid cannot be set here and are
     * decided by build.
     */
    public static class HealthRecordBuilder {

        private HealthStatus status;
        private String module;
        private String subSystem;
        private String statusMessage;
        private WCEvent eventNotification;
        private ZonedDateTime timestamp;

        private HealthRecordBuilder() {}

        public HealthRecordBuilder setStatus(HealthStatus status) {
            this.status = status;
            return this;
        }

        public HealthRecordBuilder setModule(String module) {
            this.module = module;
            return this;
        }

        public HealthRecordBuilder setSubSystem(String subSystem) {
            this.subSystem = subSystem;
            return this;
        }

        public HealthRecordBuilder setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        public HealthRecordBuilder setEventNotification(WCEvent eventNotification)
        {
            this.eventNotification = eventNotification;
            return this;
        }
        
        public HealthRecordBuilder setTimestamp(ZonedDateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        // The health modules name the same fields in other forms.
        public HealthRecordBuilder module(String module) {
            return setModule(module);
        }

        /**
         * Maps the component name onto the subSystem field.
         */
        public HealthRecordBuilder component(String subSystem) {
            return setSubSystem(subSystem);
        }

        public HealthRecordBuilder status(HealthStatus status) {
            return setStatus(status);
        }

        public HealthRecordBuilder statusMessage(String statusMessage) {
            return setStatusMessage(statusMessage);
        }

        public HealthRecordBuilder eventNotification(WCEvent eventNotification) {
            return setEventNotification(eventNotification);
        }

        /**
         * Each call creates a new record with a new UUID. One builder can therefore produce
         * several records with identical content but different ids. A missing timestamp is taken
         * from ZonedDateTime.now() in the system default zone at build time, not when the builder
         * was created.
         */
        public HealthRecord build() {
            HealthRecord instance = new HealthRecord();
            instance.timestamp = (timestamp == null) ? ZonedDateTime.now() : timestamp;
            instance.uuid = UUID.randomUUID().toString();
            instance.module = module;
            instance.subSystem = subSystem;
            instance.status = status;
            instance.statusMessage = statusMessage;
            instance.eventNotification = eventNotification;
            instance.read = false;
            return instance;
        }
    }
}
