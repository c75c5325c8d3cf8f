<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a new logon account that signs in through Active Directory (EmailType.NEW_NONCLOUD_AD_LOGON_ACCOUNT). -->
<email subject="Your {product_name} logon account">
A logon account of {product_name} was created for {username}.

Console: {url}
Logon name: {accountname}
Password: your Active Directory password
</email>
