package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DomainPatternStoreTest {

	@Test
	void aSiteListedInTwoCategoriesMatchesBoth() {
		AddableListLoader loader = new AddableListLoader();
		DomainPatternStore store = new DomainPatternStore(new ErrorTracker(), loader);
		store.load(null);
		loader.submit("example.com" + StringUtils.startOfText + "5");
		loader.submit("example.com" + StringUtils.startOfText + "7");

		assertEquals(Set.of(5, 7), store.lookup("example.com/").values().stream()
				.map(entry -> entry.getInt(AbstractWavecrestList.RuleField.CATEGORYINDEX.prefix())).collect(Collectors.toSet()));
	}
}
