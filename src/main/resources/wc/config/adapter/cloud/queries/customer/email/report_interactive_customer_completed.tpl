<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a finished interactive report (EmailType.REPORT_INTERACTIVE_CUSTOMER_COMPLETED); it links to the report in the console. -->
<email subject="Report: {alias}">
The report "{alias}" ({report_type}) was created on {current_datetime}.

Time frame: {timeframe} ({start_time} - {stop_time})
Groups: {groups}
IDs: {ids}
Categories: {category_name}
Data: {visits_hits}

View the report: {link}
{external_link}

{contact_admin_msg}
</email>
