<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a finished report (EmailType.REPORT_CUSTOMER_COMPLETED); the report goes with it as an attachment. -->
<email subject="Report: {alias}">
The report "{alias}" ({report_type}) was created on {current_datetime}.

Time frame: {timeframe} ({start_time} - {stop_time})
Groups: {groups}
IDs: {ids}
Categories: {category_name}
Data: {visits_hits}

The report is attached to this mail.
</email>
