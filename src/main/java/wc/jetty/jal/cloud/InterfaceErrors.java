/*
 * Relays interface error reports, given as JSON text, to one of two delivery paths, and answers
 * with a JSON object whose "success" key holds the delivery result. submitInterfaceError parses
 * the input and either emails the administrator through jalHelp or queues an INTERFACE_ERROR email
 * event on the WCEventThread singleton. canSendErrors reads a configuration flag, and
 * getStackTrace renders a throwable as text.
 */
package wc.jetty.jal.cloud;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EmailType;
import unnamed.PasswordEmailEvent;

import wc.jetty.jal.jalAdministration;
import wc.jetty.jal.jalHelp;
import wc.utils.event.WCEventThread;

public class InterfaceErrors
{
	public static Boolean canSendErrors()
	{
		Object emailserver = jalAdministration.cfgGet("emailready");
		return Boolean.valueOf(emailserver.toString());
	}
	
	public static String submitInterfaceError(String data) throws JSONException
	{
		JSONObject jsonData = new JSONObject(data);
		
		if (!jsonData.getBoolean("cloud") && !jsonData.getBoolean("tosupport"))
		{
			return sendAdministratorError(jsonData);
		}
		else
		{
			return sendWavecrestError(jsonData);
		}
	}
	
	private static String sendWavecrestError(JSONObject jsonData) throws JSONException
	{
		JSONObject jsonResult = new JSONObject();
		PasswordEmailEvent evt = new PasswordEmailEvent(EmailType.INTERFACE_ERROR);
		evt.setSubject("support@vendor.example");
		
		// The body is one "key: value" line per field, for example "ref: 42\n"; getString throws
		// JSONException when a key is absent.
		StringBuilder contentBuilder = new StringBuilder(128);
		if (!StringUtils.isEmpty(jsonData.getString("username")))
			contentBuilder.append("username: ").append(jsonData.getString("username")).append("\n");
		contentBuilder.append("timestamp: ").append(jsonData.getString("timestamp")).append("\n");
		contentBuilder.append("ref: ").append(jsonData.getString("ref")).append("\n");
		contentBuilder.append("errortype: ").append(jsonData.getString("errortype")).append("\n");
		contentBuilder.append("stacktrace: ").append(jsonData.getString("stacktrace")).append("\n");
		if (!StringUtils.isEmpty(jsonData.getString("username")))
			contentBuilder.append("comments: ").append(jsonData.getString("comments")).append("\n");
		
		evt.getParameters().put("error_trace", contentBuilder.toString());

		// The "success" flag mirrors the boolean that queueEvent returns.
		jsonResult.put("success", WCEventThread.getInstance().queueEvent(evt));
		return jsonResult.toString();
	}
	
	private static String sendAdministratorError(JSONObject jsonData) throws JSONException
	{
		JSONObject jsonResult = new JSONObject();
		
		// All six keys must be present, or getString throws JSONException before any email is
		// attempted.
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("username", jsonData.getString("username"));
		dataMap.put("timestamp", jsonData.getString("timestamp"));
		dataMap.put("ref", jsonData.getString("ref"));
		dataMap.put("errortype", jsonData.getString("errortype"));
		dataMap.put("stacktrace", jsonData.getString("stacktrace"));
		dataMap.put("comments", jsonData.getString("comments"));
		
		boolean result = jalHelp.sendErrorEmailAdmin(dataMap);
		jsonResult.put("success", result);
		
		return jsonResult.toString();		
	}
	
	public static String getStackTrace(Object obj) throws IOException
	{
		// Null and non-Throwable arguments both give an empty string rather than an error.
		if (obj == null)
			return "";
		
		if (!(obj instanceof Throwable))
			return "";
		
		Throwable error = (Throwable)obj;
		StringWriter errors = new StringWriter();
		// printRootCauseStackTrace writes the chain starting from the root cause, so the innermost
		// exception appears first.
		ExceptionUtils.printRootCauseStackTrace(error, new PrintWriter(errors));
		return errors.getBuffer().toString();
	}
}
