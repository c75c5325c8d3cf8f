package com.wc.utils.serialization;

import org.json.JSONObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Converts objects of one type to and from JSON objects through Jackson (dates as text).
 */
public class JacksonJSONSerialization<T>
{
	private static final ObjectMapper mapper = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.disable(com.fasterxml.jackson.databind.SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private final Class<T> type;

	public JacksonJSONSerialization(Class<T> type)
	{
		this.type = type;
	}

	public JSONObject toJSON(T value)
	{
		try {
			return new JSONObject(mapper.writeValueAsString(value));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Unable to write " + type.getSimpleName() + " as JSON", e);
		}
	}

	public T fromJSON(JSONObject json)
	{
		try {
			return mapper.readValue(json.toString(), type);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Unable to read " + type.getSimpleName() + " from JSON", e);
		}
	}
}
