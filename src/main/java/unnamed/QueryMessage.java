/*
 * Sends a query for a source to a target and turns the first row of each reply into a map from
 * field names to values, kept per target. Equality comes from CommMessage, which compares
 * descriptions, so a message with no description set is not equal to any other. When two queries
 * match, the other one takes over this source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.utils.array.arrayJettyUtilities;

/**
 * Send a query to the target host and map the returned values to field names.
 */
public class QueryMessage extends CommMessage {

    private List<String> fieldNames;
    private String source = "";
    private Map<String, Map<String, Object>> resultsByQuery;
    private String description;

    public QueryMessage(String source, List<String> fieldNames) {
        super();

        description = null;
        this.source = source;
        this.fieldNames = fieldNames;
        // With no field names, every value is keyed by its column index as a string.
        if (this.fieldNames == null) {
            this.fieldNames = new ArrayList<>();
        }

        resultsByQuery = new HashMap<>();
    }


    public String toXmlScript(String spacer) {

        StringBuffer sb = new StringBuffer();

        sb.append(spacer).append("<command>\n");

        String ins = spacer + "\t";
        sb.append(ins).append("<object class=\"")
                .append(getClass().getCanonicalName())
                .append("\" >\n");

        ArrayList args = new ArrayList();
        args.add(source);
        args.add(fieldNames);

        sb.append(XmlWriter.toXml(args, ins));
        sb.append(ins).append("</object>\n");

        // The description is written as a separate setDescription call after the object, since the
        // constructor does not take it.
        args.clear();
        args.add(description);
        sb.append(XmlWriter.toXml("setDescription", true, null, args, ins));

        sb.append(spacer).append("</command>\n");

        return sb.toString();


    }

    @Override
    public RequestArgs createResult() {
        return MessageFactory.createResultRequest(source);
    }

    // override to make sense of the result string for a query
    @Override
    public void recordResult(String target, HttpResponse2 result, String errorTxt) {
        // The base class records the error or response first, and the content is then parsed
        // whenever it is present, even if error text was also given.
        super.recordResult(target, result, errorTxt);

        if (result != null && result.getContent() != null) {
            final List parsedResult = arrayJettyUtilities.arrayConvert(result.getContentString());
            if (!parsedResult.isEmpty() && parsedResult.get(0) instanceof ArrayList) {
                final Map<String, Object> mappedValues = new HashMap<>();
                int i = 0;
                for (Object o : (ArrayList) parsedResult.get(0)) {
                    // Columns beyond the field names fall back to their index, e.g. names [name,
                    // size] and row [a, 5, x] give {name=a, size=5, 2=x}.
                    mappedValues.put(i < fieldNames.size() ? fieldNames.get(i) : "" + i, o);
                    ++i;
                }
                resultsByQuery.put(target, mappedValues);
            }
        }
    }

    public final void setDescription(String desc) {
        description = desc;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final String getSource() {
        return source;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Get the results recorded for a target.
     *
     * @param query the target the results came from
     * @return Map with field names mapped to their specific values
     */
    public Map<String, Object> getResult(String query) {
        // Returns null for a target with no parsed result.
        return resultsByQuery.get(query);
    }

    public Map<String,Map<String,Object>> getAllResults() {
        return resultsByQuery;
    }
}
