<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail to the administrator of a report that failed with an error (EmailType.REPORT_ADMIN_EXCEPTION). -->
<email subject="Report failed: {alias}">
The report "{alias}" ({report_type}) failed on {current_datetime}.

Time frame: {timeframe} ({start_time} - {stop_time})
Groups: {groups}
IDs: {ids}

Error: {message}

{stacktrace}
</email>
