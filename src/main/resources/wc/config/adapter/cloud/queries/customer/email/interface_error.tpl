<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of an error that the console reported to support (EmailType.INTERFACE_ERROR). -->
<email subject="Interface error: {product_version}">
An error was reported from the console of version {product_version}.

{error_trace}
</email>
