package com.wc.reporter.metric.client.queries.scripts;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

/**
 * Builds an inline painless update script that sets source fields to given values; each value
 * goes as a parameter named after its field.
 */
public final class PainlessInlineUpdateScript {
	private PainlessInlineUpdateScript() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final StringBuilder source = new StringBuilder();
		private final Map<String, Object> params = new HashMap<>();

		/**
		 * Sets the field to the value (null clears it).
		 */
		public Builder updateField(String field, Object value) {
			String param = "p" + params.size();
			source.append("ctx._source.").append(field).append(" = params.").append(param).append(";");
			params.put(param, value);
			return this;
		}

		public Script build() {
			return new Script(ScriptType.INLINE, "painless", source.toString(), params);
		}
	}
}
