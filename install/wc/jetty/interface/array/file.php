<?php
// Array member call: hands out one file of this server's install folder; the path is the
// other member's, taken from its "wc" folder on (utilProductPaths.getArrayFileTransferPathRemote).
$paths = new Java('wc.utils.utilProductPaths');
$relative = $paths->getArrayFileTransferPathRemote(isset($_GET['path']) ? $_GET['path'] : '');
$file = $paths->getArrayFileTransferPathLocal($relative);
if (strpos($relative, '..') !== false || !is_file($file)) {
	header('HTTP/1.1 404 Not Found');
	exit;
}
header('Content-Type: application/octet-stream');
readfile($file);
