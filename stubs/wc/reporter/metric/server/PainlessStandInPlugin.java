/*
 * Stand-in: the "painless" script language, which no registry serves for Elasticsearch 7.17.
 * It runs only the update scripts that the program sends (PainlessInlineUpdateScript): statements
 * of the form  ctx._source.FIELD = params.NAME;  each of which sets a source field (a dotted
 * field name walks into objects) to the named parameter. Anything else is refused.
 */
package wc.reporter.metric.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.ScriptPlugin;
import org.elasticsearch.script.ScriptContext;
import org.elasticsearch.script.ScriptEngine;
import org.elasticsearch.script.UpdateScript;

public class PainlessStandInPlugin extends Plugin implements ScriptPlugin {
	private static final Pattern ASSIGNMENT = Pattern.compile("\\s*ctx\\._source\\.([\\w.]+)\\s*=\\s*params\\.(\\w+)\\s*");

	@Override
	public ScriptEngine getScriptEngine(Settings settings, Collection<ScriptContext<?>> contexts) {
		return new ScriptEngine() {
			@Override
			public String getType() {
				return "painless";
			}

			@Override
			public <T> T compile(String name, String code, ScriptContext<T> context, Map<String, String> options) {
				if (context != UpdateScript.CONTEXT) {
					throw new IllegalArgumentException("painless stand-in runs update scripts only, not " + context.name);
				}
				final List<String[]> assignments = new ArrayList<>();
				for (String statement : code.split(";")) {
					if (statement.isBlank()) {
						continue;
					}
					Matcher m = ASSIGNMENT.matcher(statement);
					if (!m.matches()) {
						throw new IllegalArgumentException("painless stand-in cannot run: " + statement.trim());
					}
					assignments.add(new String[] { m.group(1), m.group(2) });
				}
				UpdateScript.Factory factory = (params, ctx) -> new UpdateScript(params, ctx) {
					@Override
					@SuppressWarnings("unchecked")
					public void execute() {
						Map<String, Object> source = (Map<String, Object>) getCtx().get("_source");
						for (String[] a : assignments) {
							String[] path = a[0].split("\\.");
							Map<String, Object> target = source;
							for (int i = 0; i < path.length - 1; i++) {
								target = (Map<String, Object>) target.computeIfAbsent(path[i], k -> new HashMap<String, Object>());
							}
							target.put(path[path.length - 1], getParams().get(a[1]));
						}
					}
				};
				return context.factoryClazz.cast(factory);
			}

			@Override
			public Set<ScriptContext<?>> getSupportedContexts() {
				return Set.of(UpdateScript.CONTEXT);
			}
		};
	}
}
