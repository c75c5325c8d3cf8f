package unnamed;

import java.time.ZoneId;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Jackson mappers for the product's records: java.time values as ISO text in the given zone,
 * and unknown properties ignored on reading.
 */
public final class JsonMapperFactory {

	private JsonMapperFactory() {
	}

	public static ObjectMapper create(ZoneId zone) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(new JavaTimeModule());
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.setTimeZone(TimeZone.getTimeZone(zone));
		return mapper;
	}

	public static ObjectMapper createMapper(ZoneId zone) {
		return create(zone);
	}

	public static ObjectMapper forZone(ZoneId zone) {
		return create(zone);
	}
}
