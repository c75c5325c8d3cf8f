<?php
// Console call: runs one public method of a wc.jetty.jal class and prints the JSON it returns.
//   jal.php?class=jalHelp&method=getSystemStatus&arg[]=first&arg[]=second
// "class" is the class name under wc.jetty.jal (cloud classes as cloud.Name), "arg" the
// method's arguments in order, passed as strings.
header('Content-Type: application/json');
$class = isset($_REQUEST['class']) ? $_REQUEST['class'] : '';
$method = isset($_REQUEST['method']) ? $_REQUEST['method'] : '';
$args = isset($_REQUEST['arg']) ? $_REQUEST['arg'] : array();
if (!preg_match('/^(cloud\.)?[A-Za-z]\w*$/', $class) || !preg_match('/^[A-Za-z]\w*$/', $method)) {
	header('HTTP/1.1 400 Bad Request');
	echo json_encode(array('error' => 'class and method are required'));
	exit;
}
$jal = new Java('wc.jetty.jal.' . $class);
$result = call_user_func_array(array($jal, $method), $args);
echo is_string($result) ? $result : json_encode($result);
