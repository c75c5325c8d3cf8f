/*
 * Models the Office365 document fields that the updater reads and writes, and builds the Jackson
 * mapper used in both directions. Lombok generates the accessors, and the mapper omits null
 * fields, so a doc with only some fields set serializes to a partial JSON object. Both date fields
 * go through the custom ZonedDateTime codec, which reads text as UTC and writes a fixed
 * millisecond pattern ending in a literal Z.
 */
package wc.utils.filebeat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Data;

@Data
public class Office365Doc
{

    @JsonProperty("identity")
    private String id;
    @JsonProperty("datetime")
    private ZonedDateTime dateTime; // Time adjusted for the appliance!!!
    @JsonProperty("@timestamp")
    private ZonedDateTime gmtDateTime;
    private Client client;
    private User user;
    private String group;

    public static ObjectMapper getJsonMapper()
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // NON_NULL lets a doc with only datetime and group set serialize to just those two fields,
        // which keeps a document update limited to them.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Stored documents may carry other fields; they are ignored, so only the mapped names need
        // to exist.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Setup specific serialization for ZonedDateTime!
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addDeserializer(ZonedDateTime.class,
                new ZonedDateTimeDeserializer(ZoneId.of("Etc/UTC")));
        simpleModule.addSerializer(ZonedDateTime.class,
                new ZonedDateTimeSerializer());
        mapper.registerModule(simpleModule);

        return mapper;
    }

    public static class ZonedDateTimeSerializer
            extends JsonSerializer<ZonedDateTime>
    {
        private final DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        @Override
        public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException
        {
            // Writes the value's own local date and time without converting the zone, so a value
            // at 14:00 in a UTC+02:00 zone is written as 14:00:00.000Z.
            gen.writeString(value.format(formatter));
        }
    }

    public static class ZonedDateTimeDeserializer
            extends JsonDeserializer<ZonedDateTime>
    {
        private final ZoneId timezone;
        private final DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        public ZonedDateTimeDeserializer(ZoneId timezone)
        {
            this.timezone = timezone;
        }

        @Override
        public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException
        {
            // The text needs exactly three fraction digits and a trailing Z, and other shapes
            // throw DateTimeParseException; the fields are taken as local time in the given zone,
            // e.g. 09:15:00.250Z becomes 09:15:00.250 in Etc/UTC.
            LocalDateTime localDateTime = LocalDateTime.parse(p.getText(), formatter);
            return localDateTime.atZone(timezone);
        }
    }

    @Data
    public static class User
    {
        private String name;
    }

    @Data
    public static class Client
    {
        private String ip;
    }
}
