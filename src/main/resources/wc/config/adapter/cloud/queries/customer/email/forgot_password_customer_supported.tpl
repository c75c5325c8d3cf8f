<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a password that the administrator reset (EmailType.FORGOT_PASSWORD_CUSTOMER_SUPPORTED). -->
<email subject="Your {product_name} password was reset">
Your administrator reset the password of your logon account {accountname} of {product_name}.

Console: {url}
Temporary password: {tmp_password}
</email>
