<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail to the administrator of a report that the server could not run (EmailType.REPORT_ADMIN_SERVER_ERROR). -->
<email subject="Report not run: {alias}">
The report "{alias}" ({report_type}) was not run on {current_datetime}.

Reason: {statusMessage}

Time frame: {timeframe} ({start_time} - {stop_time})
Groups: {groups}
IDs: {ids}
</email>
