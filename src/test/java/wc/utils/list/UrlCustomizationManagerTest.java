package wc.utils.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

class UrlCustomizationManagerTest {

    @TempDir
    Path dir;

    @Test
    void customCategoriesAndUrlsAreStoredAndReadBack() {
        String root = utilProductPaths.getRootDirectory();
        utilProductPaths.reset(dir.toString(), "cf");
        try {
            String file = dir.resolve("customUrlEntries.xml").toString();
            UrlCustomizationManager manager = new UrlCustomizationManager(file);
            assertTrue(manager.load());
            assertTrue(Files.exists(dir.resolve("customUrlEntries.xml")));

            int games = manager.addCategory("Games");
            int news = manager.addCategory("News");
            manager.setCategoryName(games, "Online Games");
            manager.setCategoryClassification(games, 2);
            manager.addCategoryUrl(games, "*.games.example.com", -1);
            manager.addCategoryUrl(games, "http://games.example.org/play", -1);
            manager.addCategoryUrl(games, "bad host!", -1);
            manager.addCategoryUrl(news, "news.example.net", -1);
            int chess = manager.addApplication("Chess", games);
            manager.setApplicationUrls(chess, List.of("chess.example.com"));

            UrlCustomizationManager reread = new UrlCustomizationManager(file);
            assertTrue(reread.load());
            assertEquals("Online Games", reread.getCategoryName(games, ""));
            assertEquals(2, reread.getCategoryClassification(games, 0));
            assertEquals(Set.of("*.games.example.com", "games.example.org/play"), new TreeSet<>(reread.getCategoryUrls(games)));
            assertEquals(Set.of("news.example.net"), new TreeSet<>(reread.getCategoryUrls(news)));
            assertEquals(Set.of("chess.example.com"), new TreeSet<>(reread.getApplicationUrls(chess)));

            reread.removeCategoryUrls(games);
            UrlCustomizationManager third = new UrlCustomizationManager(file);
            assertTrue(third.load());
            assertEquals(0, third.getCategoryUrlCount(games));
            assertEquals(1, third.getCategoryUrlCount(news));
        } finally {
            utilProductPaths.reset(root, "cf");
        }
    }

    @Test
    void theFirstLoadStoresTheCategoryFilesInTheCustomizationFile() throws Exception {
        String root = utilProductPaths.getRootDirectory();
        utilProductPaths.reset(dir.toString(), "cf");
        try {
            Path categories = Path.of(utilProductPaths.getCategoriesDirectory());
            Files.createDirectories(categories);
            Files.write(categories.resolve("games.cfg"), List.of("INDEX=1000", "NAME=Games",
                    "DOMAIN.FULL=games.example.com", "DOMAIN.ENDSWITH=play.example"));
            String file = dir.resolve("customUrlEntries.xml").toString();
            assertTrue(new UrlCustomizationManager(file).load());

            UrlCustomizationManager reread = new UrlCustomizationManager(file);
            assertTrue(reread.load());
            assertEquals("Games", reread.getCategoryName(1000, ""));
            assertEquals(Set.of("games.example.com", "*.play.example"), new TreeSet<>(reread.getCategoryUrls(1000)));
        } finally {
            utilProductPaths.reset(root, "cf");
        }
    }
}
