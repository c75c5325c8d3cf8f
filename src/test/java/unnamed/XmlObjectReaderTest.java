package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlObjectReaderTest {

	@Test
	void aScriptCompletesEachObjectOnceAndCallsStaticMethodsOfAClass() {
		List<Object> completed = new ArrayList<>();
		List<Object> results = new ArrayList<>();
		XmlObjectReader reader = new XmlObjectReader("<TOP>"
				+ "<new class=\"java.util.ArrayList\"><object class=\"java.lang.StringBuilder\"><string>nested</string></object></new>"
				+ "<object class=\"java.lang.Integer\"/><parseInt><arg>42</arg></parseInt>"
				+ "</TOP>") {
			@Override
			public void onObjectComplete(Object obj) {
				completed.add(obj instanceof StringBuilder ? obj.toString() : obj);
			}

			@Override
			protected void onCallResult(Object result) {
				results.add(result);
			}
		};

		assertTrue(reader.parse());
		assertEquals(List.of(new ArrayList<>(), "nested", Integer.class), completed);
		assertEquals(List.of(42), results);
	}
}
