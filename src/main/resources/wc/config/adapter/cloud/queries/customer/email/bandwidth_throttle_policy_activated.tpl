<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a bandwidth throttle policy that turned on (EmailType.BANDWIDTH_THROTTLE_POLICY_ACTIVATED). -->
<email subject="Bandwidth throttle policy {policy_name} activated">
The bandwidth throttle policy "{policy_name}" was activated on {activated_date} at {activated_time}.

Company: {company_name}
Measured bandwidth: {activated_kbs} Kbps
Policy threshold: {policy_threshold} Kbps
Category caps: {policy_numberofcaps}
</email>
