<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a reset password (EmailType.FORGOT_PASSWORD). -->
<email subject="Your {product_name} password was reset">
The password of the logon account {accountname} of {product_name} was reset.

Console: {url}
Temporary password: {tmp_password}
</email>
