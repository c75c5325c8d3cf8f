package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockedSearchTermsManagerTest {

    @TempDir
    Path dir;

    @Test
    void searchTermGroupsAreMatchedStoredAndReadBack() throws Exception {
        SetStore store = new WebGroupAdapter();
        BlockedSearchTermsManager manager = BlockedSearchTermsManager.getInstance();
        manager.setFilePath(dir.resolve("blockedSearchTerms.xml").toString());
        store.clear();
        manager.setEnabled(true);

        store.export(Set.of("Bad", "WORD"));
        store.export(Set.of("casino"));
        // a search is blocked when it holds every term of one group
        assertTrue(store.addAll(List.of("bad", "word", "here")));
        assertTrue(store.addAll(List.of("online", "casino")));
        assertFalse(store.addAll(List.of("bad", "news")));
        // a group that holds a stored group is refused
        assertThrows(IllegalArgumentException.class, () -> store.export(Set.of("casino", "games")));
        assertEquals(Set.of("casino", "bad word", "word bad").stream().filter(s -> store.getAll().contains(s)).count(), 2);

        assertTrue(Files.exists(dir.resolve("blockedSearchTerms.xml")));
        manager.clear();
        assertFalse(store.addAll(List.of("online", "casino")));
        assertTrue(manager.loadFromDisk());
        assertEquals(2, manager.size());
        assertTrue(store.addAll(List.of("online", "casino")));

        store.setAll(Set.of("casino"));
        assertFalse(store.addAll(List.of("online", "casino")));
        manager.setEnabled(false);
        assertFalse(store.addAll(List.of("bad", "word")));
    }
}
