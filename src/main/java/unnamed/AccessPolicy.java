/*
 * Declares queueing operations, each returning a boolean, for account e-mails keyed by a name or
 * filter string, for account messages and notices about a DeviceAddress, and for event objects.
 * queueEmailEvent is overloaded for seven event types, so the argument's static type picks the
 * method at compile time, and a bare null argument is ambiguous and will not compile. Reply and
 * templated events have their own method names.
 */
package unnamed;

/**
 * Queues the account e-mails and notification events for sending, each reporting as a boolean
 * whether it was queued.
 */
public interface AccessPolicy
{

    public boolean queueRegistrationEmail(String name);

    public boolean queueLogonAccountEmail(String name);

    public boolean queueHybridRegistrationEmail(String filter, String comment);

    public boolean queueActiveDirectoryRegistrationEmail(String filter, String comment);

    public boolean queueForgotPasswordEmail(String filter);

    public boolean queueMspRegistrationEmail(String filter);

    public boolean queueAccountInfoEmail(String filter);

    /**
     * Same as queueHybridRegistrationEmail(filter, comment), with an explicit priority.
     */
    public boolean queueSupportEmail(String filter, String comment, int priority);

    public boolean queueEmailEvent(ExtraDataEvent event);

    public boolean queueEmailEvent(LicenseExceededEvent event);

    public boolean queueEmailEvent(ReportEvent event);

    public boolean queueReplyEmail(ReplyEmailEvent event);

    public boolean queueTemplatedEvent(TemplatedEvent event);

    public boolean queueEmailEvent(ServerConnectEvent event);

    public boolean queueAccountEvent(DeviceAddress device);

    public boolean queueEmailEvent(BulkEmailEvent event);

    public boolean queueEmailEvent(MspStatusEmail event);

    public boolean queueEmailEvent(StorageUsageEvent event);

    public boolean queueAccountMessage(DeviceAddress device, String comment);

    public boolean queueAccountNotice(DeviceAddress device, String comment);

}
