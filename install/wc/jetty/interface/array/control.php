<?php
// Array member call: another member asks this server to take it as its primary, or to drop it
// (action=addPrimary|removePrimary, master=<server:port>, product, buildnumber).
$args = new Java('java.util.HashMap');
foreach (array('action', 'master', 'product', 'buildnumber') as $key) {
	$args->put($key, isset($_GET[$key]) ? $_GET[$key] : null);
}
$jal = new Java('wc.jetty.jal.jalArray');
echo $jal->updateArrayConfiguration($args);
