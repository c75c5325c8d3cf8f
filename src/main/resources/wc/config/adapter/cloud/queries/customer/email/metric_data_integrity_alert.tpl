<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of failed checks of the metric data (DataIntegrityAlertEvent with messages). -->
<email subject="Metric data integrity alert: {error_count} issue(s)">
The checks of the metric data found {error_count} issue(s):

{error_content}
Company: {company_name}
Console: {interface}
</email>
