<?xml version="1.0" encoding="UTF-8"?>
<!-- One handler of the syslog inactivity alert; only its text goes into the alert. -->
<email subject="Syslog handler {name}">
Handler "{name}": {activity_timestamp}
</email>
