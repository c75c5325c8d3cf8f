<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of the changes made when the URL list was switched to another version (EmailType.CONVERSION_REPORT). -->
<email subject="List conversion report">
The URL list was switched to another version, and the settings that used its categories were changed.

Company: {company_name}

{conversion_report}
</email>
