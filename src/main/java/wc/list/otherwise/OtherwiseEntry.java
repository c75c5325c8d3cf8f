/*
 * Holds one logged web request for the otherwise list, with time, company, device serial, domain,
 * URL, content type, referer, categories, app or site, user agent and categorization. Lombok
 * generates the builder, accessors, all-arguments constructor and equals/hashCode over every
 * field, so entries with identical fields count as duplicates in the sets of OtherwiseEntryData.
 */
package wc.list.otherwise;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
@AllArgsConstructor
public class OtherwiseEntry {
    private ZonedDateTime datetime;
    private String company;
    private String serial;
    private String domain;
    private String url;
    private String contenttype;
    private String referer;
    private String category;
    private String supplementalCategory;
    private String appsite;
    private String useragent;
    private String categorization;

    @Override
    public String toString() {
        return "OtherwiseEntry{" +
                "\n\tcompany=" + company +
                ",\n\tserial=" + serial +
                ",\n\tdomain=" + domain +
                "\n\tcount=" + url +
                ",\n\tcontenttype=" + contenttype +
                ",\n\treferer=" + referer +
                ",\n\tcategory=" + category +
                ",\n\tsupplementalCategory=" + supplementalCategory +
                ",\n\tappsite=" + appsite +
                ",\n\tuseragent=" + useragent +
                ",\n\tcategorization=" + categorization +
                ",\n\tdatetime=" + datetime +
                "\n}";
    }
}
