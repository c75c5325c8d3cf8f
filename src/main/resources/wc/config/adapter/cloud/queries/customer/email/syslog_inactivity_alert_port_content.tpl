<?xml version="1.0" encoding="UTF-8"?>
<!-- One port of the syslog inactivity alert; only its text goes into the alert. -->
<email subject="Syslog port {port}">
Port {port}: {activity_timestamp}
</email>
