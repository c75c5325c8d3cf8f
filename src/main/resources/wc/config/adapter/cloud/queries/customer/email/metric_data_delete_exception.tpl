<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of metric data that could not be deleted after a failed import (EmailType.METRIC_DATA_DELETE_EXCEPTION). -->
<email subject="Metric data not deleted: {metric_logfile}">
The metric data imported from {metric_logfile} could not be deleted after its import failed.

Error: {message}

{stacktrace}
</email>
