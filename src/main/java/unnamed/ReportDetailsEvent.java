/*
 * Notification event whose type is picked by the caller and which carries a title, a message and a
 * second date set through setters; each stays null until its setter is called.
 */
package unnamed;

import java.util.Date;

public class ReportDetailsEvent extends NotificationEvent {
    private String title;
    private String message;
    private Date   date2;

    public ReportDetailsEvent(final EmailType type) {
        super(type);
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setDate2(final Date date2) {
        this.date2 = date2;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate2() {
        return date2;
    }


}
