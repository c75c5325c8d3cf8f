/*
 * Collects every policyData object that the XmlObjectReader base reports while reading an XML
 * string or stream. Each static parse builds a one-use parser, runs its parse, and copies the
 * gathered policies into a new list. onObjectComplete is the callback that fills that list, and
 * objects of any other type are dropped.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import wc.utils.policy.policyData;

public final class PolicyDataParser extends XmlObjectReader {
  private final List<policyData> policies = new ArrayList<>();

  public static List<policyData> parse(String xml) {
    return parse(new PolicyDataParser(xml));
  }

  public static List<policyData> parse(InputStream in) {
    return parse(new PolicyDataParser(in));
  }

  /**
   * The result is a copy, so the caller's list does not share storage with the parser.
   */
  private static List<policyData> parse(PolicyDataParser parser) {
    List<policyData> list = new ArrayList<>();
    parser.parse();
    list.addAll(parser.policies);
    return list;
  }

  private PolicyDataParser(String xml) {
    super(xml);
  }

  private PolicyDataParser(InputStream in) {
    super(in);
  }

  @Override
  public void onObjectComplete(Object obj) {
    if (obj instanceof policyData) {
      policies.add((policyData) obj);
    }
  }
}
