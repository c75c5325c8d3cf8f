<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a license that is valid again (LicenseExpiringEvent2, status 1). -->
<email subject="License valid until {exp_date}">
The license of this server is valid until {exp_date}.

Company: {company_name}
Status: {status}
Licensed users: {licensed_users}

Console: {interface}
</email>
