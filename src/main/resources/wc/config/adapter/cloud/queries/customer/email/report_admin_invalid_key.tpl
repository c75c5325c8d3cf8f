<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail to the administrator of a report that was not run because the product is not keyed (EmailType.REPORT_ADMIN_INVALID_KEY). -->
<email subject="Report not run: {alias}">
The report "{alias}" ({report_type}) was not run on {current_datetime}: the product is not keyed.

License: {statusMessage}
Serial number: {serial}
Key: {key}
</email>
