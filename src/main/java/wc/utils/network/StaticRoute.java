package wc.utils.network;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one static route as three strings. The setters reject null or empty values but do no
 * format check, so any other text is stored exactly as given.
 */
public final class
StaticRoute
{

  //---------------------------------------------------------------------------
  // Private Data
  //---------------------------------------------------------------------------

  private String gateway;
  /**
   * All three fields stay null after the default constructor until their setters are called.
   */
  private String netmask;
  private String address;

  //---------------------------------------------------------------------------
  // Constructors / Destructors / Finalize
  //---------------------------------------------------------------------------

  /** Default constructor */
  public
  StaticRoute()
  {
    // Leaves every field null. The getters then return null, and toString and toXml print the text
    // "null" in place of each value.
    return;
  }

  /**
   * Constructor
   */
  public
  StaticRoute(String address, String gateway, String netmask)
    throws
      InvalidParameterException
  {
    // If any setter throws, no instance is returned. The order only decides which bad argument is
    // reported: address first, then gateway, then netmask.
    addressSet(address);
    gatewaySet(gateway);
    netmaskSet(netmask);
    return;
  }

  //---------------------------------------------------------------------------
  // Public Methods
  //---------------------------------------------------------------------------

  /**
   * Returns the address value.
   */
  public String
  addressGet()
  {
    return (
      address);
  }

  /**
   * Sets the address value.
   */
  public void
  addressSet(String address)
    throws
      InvalidParameterException
  {
    // Ensure the value of address is neither null nor empty
    if (
      (address == null) ||
      (address.equals("")))
    {
      // Empty strings are rejected here too. The message embeds the value, so null gives
      // "Address(null)" and "" gives "Address()".
      throw (
        new InvalidParameterException(
          "ERROR: Address(" +
          address +
          ") cannot be null."));
    }

    // Set the field
    this.address = address;

    return;
  }

  /**
   * Returns the gateway value.
   */
  public String
  gatewayGet()
  {
    return (
      gateway);
  }

  /**
   * Sets the gateway value.
   */
  public void
  gatewaySet(String gateway)
    throws
      InvalidParameterException
  {
    // Ensure the value of gateway is neither null nor empty
    if (
      (gateway == null) ||
      (gateway.equals("")))
    {
      throw (
        new InvalidParameterException(
          "ERROR: Gateway(" +
          gateway +
          ") cannot be null."));
    }

    // Set the field
    this.gateway = gateway;

    return;
  }

  /**
   * Returns the netmask value.
   */
  public String
  netmaskGet()
  {
    return (
      netmask);
  }

  /**
   * Sets the netmask value.
   */
  public void
  netmaskSet(String netmask)
    throws
      InvalidParameterException
  {
    // Ensure the value of netmask is neither null nor empty
    if (
      (netmask == null) ||
      (netmask.equals("")))
    {
      throw (
        new InvalidParameterException(
          "ERROR: Netmask(" +
          netmask +
          ") cannot be null."));
    }

    // Set the field
    this.netmask = netmask;

    return;
  }

  /**
   * Generates a human-readable String representation of this object.
   */
  public String
  toString()
  {
    // Create a StringBuilder to hold the bulk of the string
    StringBuilder string = new StringBuilder();

    // Add the opening tag
    string.append('[');
    string.append('S');
    string.append('t');
    string.append('a');
    string.append('t');
    string.append('i');
    string.append('c');
    string.append(' ');
    string.append('R');
    string.append('o');
    string.append('u');
    string.append('t');
    string.append('e');
    string.append(':');
    string.append(' ');

    string.append('a');
    string.append('d');
    string.append('d');
    string.append('r');
    string.append('e');
    string.append('s');
    string.append('s');
    string.append('=');
    string.append('\"');
    // A null field is appended as the four letters null, because StringBuilder does that with a
    // null String.
    string.append(address);
    string.append('\"');
    string.append(',');

    string.append(' ');
    string.append('g');
    string.append('a');
    string.append('t');
    string.append('e');
    string.append('w');
    string.append('a');
    string.append('y');
    string.append('=');
    string.append('\"');
    string.append(gateway);
    string.append('\"');
    string.append(',');

    string.append(' ');
    string.append('n');
    string.append('e');
    string.append('t');
    string.append('m');
    string.append('a');
    string.append('s');
    string.append('k');
    string.append('=');
    string.append('\"');
    string.append(netmask);
    string.append('\"');

    // Add the closing character
    string.append(']');

    // Convert the StringBuilder to a String
    return (
      string.toString());
  }

  /**
   * Generates an XML String representation of this object.
   */
  public String
  toXml(String indent)
  {
    // Create a StringBuilder to hold the bulk of the string
    StringBuilder string = new StringBuilder();

    // Add the class header
    string.append(indent);
    // The class attribute spells this class's fully qualified name. It must be kept in step if the
    // class is moved or renamed.
    string.append('<');
    string.append('c');
    string.append('l');
    string.append('a');
    string.append('s');
    string.append('s');
    string.append(' ');
    string.append('s');
    string.append('t');
    string.append('a');
    string.append('t');
    string.append('i');
    string.append('c');
    string.append('R');
    string.append('o');
    string.append('u');
    string.append('t');
    string.append('e');
    string.append('=');
    string.append('\"');
    string.append('w');
    string.append('c');
    string.append('.');
    string.append('u');
    string.append('t');
    string.append('i');
    string.append('l');
    string.append('s');
    string.append('.');
    string.append('n');
    string.append('e');
    string.append('t');
    string.append('w');
    string.append('o');
    string.append('r');
    string.append('k');
    string.append('.');
    string.append('S');
    string.append('t');
    string.append('a');
    string.append('t');
    string.append('i');
    string.append('c');
    string.append('R');
    string.append('o');
    string.append('u');
    string.append('t');
    string.append('e');
    string.append('\"');
    string.append('>');
    string.append('\n');

    // Add the address field
    string.append(indent);
    // Each field line is the caller's indent plus one tab. With indent "\t" this gives "\t\t<set
    // address="..."/>" followed by a newline.
    string.append('\t');
    string.append('<');
    string.append('s');
    string.append('e');
    string.append('t');
    string.append(' ');

    string.append('a');
    string.append('d');
    string.append('d');
    string.append('r');
    string.append('e');
    string.append('s');
    string.append('s');
    string.append('=');
    string.append('\"');
    string.append(address);
    string.append('\"');
    string.append('/');
    string.append('>');
    string.append('\n');

    // Add the gateway field
    string.append(indent);
    string.append('\t');
    string.append('<');
    string.append('s');
    string.append('e');
    string.append('t');
    string.append(' ');

    string.append('g');
    string.append('a');
    string.append('t');
    string.append('e');
    string.append('w');
    string.append('a');
    string.append('y');
    string.append('=');
    string.append('\"');
    string.append(gateway);
    string.append('\"');
    string.append('/');
    string.append('>');
    string.append('\n');

    // Add the netmask field
    string.append(indent);
    string.append('\t');
    string.append('<');
    string.append('s');
    string.append('e');
    string.append('t');
    string.append(' ');

    string.append('n');
    string.append('e');
    string.append('t');
    string.append('m');
    string.append('a');
    string.append('s');
    string.append('k');
    string.append('=');
    string.append('\"');
    string.append(netmask);
    string.append('\"');
    string.append('/');
    string.append('>');
    string.append('\n');

    // Add the class footer
    string.append(indent);
    // The footer goes back to the caller's indent and ends with a newline, so several routes can
    // be joined one after another.
    string.append('<');
    string.append('/');
    string.append('c');
    string.append('l');
    string.append('a');
    string.append('s');
    string.append('s');
    string.append('>');
    string.append('\n');

    // Convert the StringBuilder to a String
    return (
      string.toString());
  }

  /**
   * Generates a JSON representation of this object.
   */
  public JSONObject
  toJSON()
    throws
      JSONException
  {
    // Create a JSONObject to hold the bulk of the object
    JSONObject jsonobj = new JSONObject();

    // Add each of the fields
    jsonobj.put("address", address);
    // The JSON keys match the field names used by toString and toXml.
    jsonobj.put("gateway", gateway);
    jsonobj.put("netmask", netmask);

    // Return the final JSONObject
    return (
      jsonobj);
  }

} // public final class StaticRoute
