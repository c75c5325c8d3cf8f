<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of the web access password set-up (EmailType.WEB_ACCESS_SETUP). -->
<email subject="Set up your {product_name} web access password">
Open this link to set the password you use for web access:
{url}

Validation code: {token}
</email>
