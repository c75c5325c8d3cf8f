<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a license that expires soon or is no longer valid (LicenseExpiringEvent2, status other than 1). -->
<email subject="License expires on {exp_date}">
The license of this server expires on {exp_date}.

Company: {company_name}
Status: {status}
Licensed users: {licensed_users}

Enter a new key in the console: {interface}
</email>
