/*
 * Exchanges the cookie-authentication settings from the proxy config scope as JSON. The message
 * reads six stored values, each with a fallback, plus the auth mode of the first rule whose proxy
 * is a HybridCloudIpSpec. The handler writes back whichever keys the body contains and reports,
 * key by key, whether each was written.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator.DataScope;
import unnamed.JsonMessages.JsonMessage;
import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.JsonMessages.JsonRequestHandler;
import wc.utils.utilBase64;

public class ProxyAuthTransferMessages
{
	public static final class ProxyAuthMessage extends JsonMessage
	{
		private static final String typeCode = "PATM";
		private final DeviceAddress context;
		
		public ProxyAuthMessage(DeviceAddress context)
		{
			this.context = context;
		}

		@Override
		public Message clone()
		{
			return new ProxyAuthMessage(context);
		}

		@Override
		public JSONObject toJson()
		{
			try
			{
				JSONObject body = new JSONObject();
				ServiceLocator.DataScope scope = ServiceLocator.DataScope.PROXY_CONFIG;
				// The fallbacks for the two text fields are passed through base64EncodeUrl, so
				// when no value is stored these fields are sent as base64url text.
				body.put("auptext", ServiceLocator.getDataValueOr(context, scope , "COOKIE_AUTH_AUP_TEXT", utilBase64.base64EncodeUrl("I have read and agree to the")));
				body.put("auplinktext", ServiceLocator.getDataValueOr(context, scope , "COOKIE_AUTH_AUP_LINK_TEXT",  utilBase64.base64EncodeUrl("AUP")));
				body.put("auplink", ServiceLocator.getDataValueOr(context, scope , "COOKIE_AUTH_AUP_LINK", "#"));
				body.put("linkcolor", ServiceLocator.getDataValueOr(context, scope , "COOKIE_AUTH_LINK_COLOR", "#E68164"));
				body.put("requireaup", ServiceLocator.getDataBooleanOr(context, scope , "COOKIE_AUTH_REQ_AUP", true));
				body.put("cookieexptime", ServiceLocator.getDataValueOr(context, scope , "COOKIE_AUTH_EXP_TIME", "30d"));
				
				// auth type of the first HybridCloudIpSpec rule
				for(ProxyRule rule: ServiceLocator.getProxyTargetRegistry(context).getAllTargets())
				{
					// When no rule has this proxy type, "authtype" is left out of the body, and a
					// receiving handler then changes no auth mode.
					if( rule.getProxy() instanceof HybridCloudIpSpec)
					{
						body.put("authtype", rule.getAuthMode().name());
						break;
					}
				}
				
				return body;
			}
			catch (JSONException e)
			{
				return new JSONObject();
			}
		}

		@Override
		public String getType() {
			return typeCode;
		}

		@Override
		public String getDisplayName() {
			return "PROXY AUTHENTICATION MESSAGE TRANSFER";
		}
	}

	public static final class ProxyAuthTransferHandler extends JsonRequestHandler
	{
		private static final String handlerName = "ProxyAuthenticationTransferHandler";
		private final DeviceAddress context;
		
		public ProxyAuthTransferHandler(DeviceAddress context)
		{
			this.context = context;
		}
		
		/**
		 * Each key is written only when present and is reported as true or false; values are
		 * stored as given, without checks. If an exception occurs, writes that already happened
		 * stay applied, and "success" is not set.
		 */
		@Override
		public Response2 handle(JSONObject body)
		{
			JSONObject resp = new JSONObject();
			try
			{
				boolean result = false;
				if (body.has("auptext"))
				{
					ServiceLocator.setDataValue(context, DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_TEXT", body.getString("auptext"));
					result = true;
				}
				resp.put("auptext", result);
			
				result = false;
				if (body.has("auplinktext"))
				{
					ServiceLocator.setDataValue(context, DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_LINK_TEXT", body.getString("auplinktext"));
					result = true;
				}
				resp.put("auplinktext", result);	
			
				result = false;
				if (body.has("auplink"))
				{
					ServiceLocator.setDataValue(context, DataScope.PROXY_CONFIG, "COOKIE_AUTH_AUP_LINK", body.getString("auplink"));
					result = true;
				}
				resp.put("auplink", result);
			
				result = false;
				if (body.has("linkcolor"))
				{
					ServiceLocator.setDataValue(context, DataScope.PROXY_CONFIG, "COOKIE_AUTH_LINK_COLOR", body.getString("linkcolor"));
					result = true;
				}
				resp.put("linkcolor", result);
			
				result = false;
				if (body.has("requireaup"))
				{
					ServiceLocator.setDataBoolean(context, DataScope.PROXY_CONFIG, "COOKIE_AUTH_REQ_AUP", body.getBoolean("requireaup"));
					result = true;
				}
				resp.put("requireaup", result);
			
				result = false;
				if (body.has("cookieexptime"))
				{
					ServiceLocator.setDataValue(context, DataScope.PROXY_CONFIG, "COOKIE_AUTH_EXP_TIME", body.getString("cookieexptime"));
					result = true;
				}
				resp.put("cookieexptime", result);
				
				result = false;
				if( body.has("authtype") )
				{
					String authStr = body.getString("authtype");
					// The text must equal an AuthMode name exactly. An unknown name changes
					// nothing and reports false. Only the first rule whose proxy is a
					// DefaultIpSpec is updated, and the result stays false when no such rule
					// exists.
					for( ProxyRule.AuthMode auth : ProxyRule.AuthMode.values())
					{
						if(auth.name().equals(authStr) )
						{
							for(ProxyRule rule: ServiceLocator.getProxyTargetRegistry(context).getAllTargets())
							{
								if( rule.getProxy() instanceof DefaultIpSpec )
								{
									rule.setAuthMode(auth);
									ServiceLocator.getProxyTargetRegistry(context).updateTarget(rule);
									result = true;
									break;
								}
							}
							break;
						}
					}
				}
				
				resp.put("authtype", result);
				resp.put("success", true);
			}
			catch (Exception e)
			{
				try
				{
					resp.put("error", e.getMessage());
					resp.put("error_trace", String.format("%s::processJsonData::%s", handlerName, AppLogger.getStackTrace(e)));
				} catch (JSONException f)
				{ /* Do Nothing */}
			}
			return new JsonObjectMessage(resp);
		}

		/**
		 * Pairs this handler with ProxyAuthMessage, whose toJson produces the keys read above.
		 */
		public Class<? extends Response2> responseType() {
			return ProxyAuthMessage.class;
		}
	}
}
