<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of syslog ports that receive data again (SyslogInactivityEvent without entries). -->
<email subject="Syslog activity resumed">
The syslog ports are receiving data again.

Console: {interface}
</email>
