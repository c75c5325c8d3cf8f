<?php
// Dashboard chart: builds one chart of the records in the metric store and prints its JSON.
//   dashboard.php?ident=444&user=admin&params={"chart":"users","type":"top","metric":"hits","timeoption":"Today"}
// "ident" is the customer (its serial), "user" the console logon whose groups the chart may show,
// "params" the chart's parameters (DashboardChartConfigBuilderWrapper.createConfigBuilder); their
// "config" names the logfile configuration whose records are charted, all of them when absent or "all".
header('Content-Type: application/json');
$ident = isset($_REQUEST['ident']) ? $_REQUEST['ident'] : '';
$user = isset($_REQUEST['user']) ? $_REQUEST['user'] : '';
$params = new Java('org.json.JSONObject', isset($_REQUEST['params']) ? $_REQUEST['params'] : '{}');
$addresses = new Java('unnamed.DeviceAddress');
$wrapper = new Java('wc.jetty.jal.cloud.DashboardChartConfigBuilderWrapper');
$chart = $wrapper->createConfigBuilder($addresses->ofSerial($ident), $params, $user)->build();
// the metric store's indexes of the chart's kind of records, of the one configuration or of all
$config = $params->optString('config', 'all');
$locator = new Java('unnamed.ServiceLocator');
$server = $locator->buildMetricReporter($chart->getIndex(), strcasecmp($config, 'all') == 0 ? '' : $config);
$fetcher = new Java('unnamed.DashboardChartFetcher', $chart, new Java('unnamed.HttpQueryClient', $server));
echo $fetcher->call();
