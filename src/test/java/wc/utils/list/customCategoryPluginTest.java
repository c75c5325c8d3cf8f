package wc.utils.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ListUrl;

class customCategoryPluginTest {

    @TempDir
    Path dir;

    private static int category(customCategoryPlugin plugin, String url) {
        return plugin.getCategory(new ListUrl(url)).getUid();
    }

    @Test
    void customCategoryFilesAreReadAndUrlsMatched() throws Exception {
        Files.write(dir.resolve("custom1000"), List.of(
                "# games",
                "INDEX=1000",
                "NAME=Games",
                "VISIT=yes",
                "CLASSIFICATION=2",
                "DOMAIN.FULL=games.example.com",
                "DOMAIN.ENDSWITH=play.example",
                "URL.STARTSWITH=arcade"));
        Files.write(dir.resolve("custom1001"), List.of(
                "INDEX=1001",
                "NAME=Kids",
                "DOMAIN.CONTAINS=kids"));

        customCategoryPlugin plugin = new customCategoryPlugin();
        assertTrue(plugin.startup(dir.toString(), false));
        assertEquals(2, plugin.getCategories().size());
        assertEquals("Games", plugin.getCategoriesMap().get(1000).getName());
        assertEquals(2, plugin.getCategoriesMap().get(1000).getClassification());
        assertTrue(plugin.getCategoriesMap().get(1000).isVisit());
        // each rule line counts once
        assertEquals(3, plugin.numberOfUrlsGet(plugin.getCategoriesMap().get(1000)));

        assertEquals(1000, category(plugin, "http://games.example.com/index.html"));
        assertEquals(1000, category(plugin, "www.play.example/arcade/pacman"));
        assertEquals(-1, category(plugin, "www.play.example/news"));
        assertEquals(1001, category(plugin, "http://www.kidszone.example.net/"));
        assertEquals(-1, category(plugin, "other.example.org"));
        assertEquals(1002, plugin.findNextCategoryIndex());
    }
}
