<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of a password reset asked for an account that signs in through Active Directory (EmailType.AD_ACCOUNT_ERROR); rendered without variables. -->
<email subject="Password not reset">
Your logon account signs in with your Active Directory password, which cannot be reset here.
Ask your network administrator to reset it.
</email>
