<?php
// Array member call: runs the XML command script that another member of the array posts
// (arrayJettyUtilities.arrayExecute) and prints the script of its results.
$util = new Java('wc.utils.array.arrayJettyUtilities');
echo $util->arrayExecute(file_get_contents('php://input'));
