<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a new logon account of the console (EmailType.NEW_NONCLOUD_LOGON_ACCOUNT). -->
<email subject="Your {product_name} logon account">
A logon account of {product_name} was created for {username}.

Console: {url}
Logon name: {accountname}
Temporary password: {tmp_password}
</email>
