<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of syslog ports or handlers that received no data within the alert period (SyslogInactivityEvent with entries). -->
<email subject="Syslog inactivity alert">
These syslog ports or handlers have received no data within the alert period:

{error_content}
Console: {interface}
</email>
