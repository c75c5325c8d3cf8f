/*
 * Response status line: the first token is the protocol, the second the status code and the third
 * the reason text. Continuation lines are added to the reason text, and statuses 1xx, 204 and 304
 * are treated as having no body.
 */
package unnamed;

public class HttpResponse2 extends HttpHeader
{
  private static final String logSource = "httpHeaderResponse";

  public HttpResponse2()
  {
    super();
    reset();
  }

  @Override
  public String getProtocol()
  {
    return firstToken;
  }

  @Override
  public void handleContinuation(String line)
  {
    thirdToken += line;
  }

  @Override
  public boolean isBodyless()
  {
    boolean result = false;
    // With no status code the response is treated as having a body.
    if (secondToken != null)
    {
      result = ((secondToken.startsWith("1")) | (secondToken.equals("204")) | (secondToken.equals("304")));
    }
    // Status codes treated as having no body:
    // 1xx	Informational
    // 204	No Content
    // 304	Not Modified
    return result;
  }

  @Override
  public void onParsed()
  {
    // After parsing the version is forced to HTTP/1.1; `onClosed` sets HTTP/1.0 instead.
    firstToken = "HTTP/1.1";
  }

  @Override
  public void onClosed()
  {
    firstToken = "HTTP/1.0";
  }

  @Override
  public String buildMessage()
  {
    return buildMessage(getFirstHeaderLine());
  }

  public String getStatusCode()
  {
    return secondToken;
  }

  public String getHeaderText()
  {
    return thirdToken;
  }
}
