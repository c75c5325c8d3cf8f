<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of metric data whose checks pass again (DataIntegrityAlertEvent without messages). -->
<email subject="Metric data integrity restored">
The checks of the metric data pass again ({error_count} issues).

Company: {company_name}
Console: {interface}
</email>
