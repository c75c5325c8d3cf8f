<?php
// Console call: runs one public method of a wc.jetty.jal class and prints the JSON it returns.
//   jal.php?class=jalHelp&method=getSystemStatus&arg[]=first&arg[]=second
// "class" is the class name under wc.jetty.jal (cloud classes as cloud.Name), "arg" the
// method's arguments in order, passed as strings (a boolean argument takes every non-empty string
// but "0" as true: pass false as 0 or an empty value); "new" the constructor's arguments in order
// (the cloud classes take the ident, some also the signed-in user):
//   jal.php?class=cloud.SystemInfo&method=getSystemStatus&new[]=000
header('Content-Type: application/json');
$class = isset($_REQUEST['class']) ? $_REQUEST['class'] : '';
$method = isset($_REQUEST['method']) ? $_REQUEST['method'] : '';
$args = isset($_REQUEST['arg']) ? $_REQUEST['arg'] : array();
$new = isset($_REQUEST['new']) ? $_REQUEST['new'] : array();
if (!preg_match('/^(cloud\.)?[A-Za-z]\w*$/', $class) || !preg_match('/^[A-Za-z]\w*$/', $method)) {
	header('HTTP/1.1 400 Bad Request');
	echo json_encode(array('error' => 'class and method are required'));
	exit;
}
$jal = call_user_func_array('java', array_merge(array('wc.jetty.jal.' . $class), $new));
$result = call_user_func_array(array($jal, $method), $args);
echo is_string($result) ? $result : json_encode($result);
