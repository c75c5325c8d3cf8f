<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of servers whose disk usage is above the alert threshold (EmailType.DISK_USAGE_ALERT). -->
<email subject="Disk usage above {threshold}%">
The disk usage of these servers is above {threshold}%:

{nodes}
</email>
