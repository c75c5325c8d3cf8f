<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail to the recipients of a report that could not be created (EmailType.REPORT_CUSTOMER_FAILED); the administrator is told the reason. -->
<email subject="Report failed: {alias}">
The report "{alias}" ({report_type}) could not be created on {current_datetime}.

Time frame: {timeframe} ({start_time} - {stop_time})

Your administrator has been told the reason.
</email>
