package wc.utils.list.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ListStatus;
import unnamed.ScanConfig;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

class PojoListFacadeTest {

    @TempDir
    Path dir;

    private static final String STX = "\u0002";
    private static final String NL = System.getProperty("line.separator");

    private static int category(PojoListFacade list, String url) {
        MatchInfo[] matches = list.getMatchInfo(0, url, 0);
        return matches.length == 0 ? -1 : matches[0].categoryIndexGet();
    }

    @Test
    void urlsGetTheCategoryOfTheLoadedListAndOfTheCustomEntries() throws Exception {
        String root = utilProductPaths.getRootDirectory();
        utilProductPaths.reset(dir.toString(), "cf");
        try {
            Path data = Path.of(utilProductPaths.createPluginPath("data"));
            data.toFile().mkdirs();
            warFileHandler war = new warFileHandler(data.resolve("data.war").toString());
            try (OutputStream out = war.openOutputStream("/Lists/20260101/rules.data")) {
                out.write(String.join("\n",
                        "example.com" + STX + "12",
                        "*.games.example" + STX + "19",
                        "shop.*" + STX + "40",
                        "news.example.org/sports" + STX + "30" + STX + "5").getBytes(StandardCharsets.UTF_8));
            }
            try (OutputStream out = war.openOutputStream("/Lists/20260101/categories.csv")) {
                out.write("Games,19,2,0,false,false,false,true,true\n".getBytes(StandardCharsets.UTF_8));
            }
            war.close();

            PojoListFacade list = new PojoListFacade();
            assertEquals(0, list.startList_locked(ScanConfig.builder().path(data.toString()).build()));
            list.startCustomList();
            assertEquals(ListStatus.ListState.READY.ordinal(), list.loadListDirect_locked(
                    "casino.example.com" + STX + "1001" + NL + "example.com/private" + STX + "1002",
                    "\"Casinos\",1001,3,true" + NL + "\"Private\",1002,2,false", "", 2, 0));

            // from the list file
            assertEquals(12, category(list, "example.com/index.html"));
            assertEquals(19, category(list, "http://www.games.example/play"));
            assertEquals(19, category(list, "games.example"));
            assertEquals(40, category(list, "shop.example.net"));
            assertEquals(30, category(list, "news.example.org/sports/today"));
            assertEquals(5, list.getMatchInfo(0, "news.example.org/sports", 0)[0].tagIndexGet());
            // an unknown site falls back to the default entry, category 0
            assertEquals(0, category(list, "unknown.example.net"));
            // custom entries come before the list
            assertEquals(1001, category(list, "casino.example.com"));
            assertEquals(1002, category(list, "example.com/private/page"));
            assertEquals(12, category(list, "example.com/public"));
            assertEquals(20260101L, Long.parseLong(new java.text.SimpleDateFormat("yyyyMMdd").format(list.getLastListDateLong(0))));
            assertTrue(Arrays.stream(list.getCategories_locked()).map(CategoryInfo::nameGet).collect(Collectors.toSet())
                    .containsAll(java.util.Set.of("Games", "Casinos", "Private")));
            // a restart of the list holds each category of the list file once
            assertEquals(0, list.startList_locked(ScanConfig.builder().path(data.toString()).build()));
            assertEquals(1, Arrays.stream(list.getCategories_locked()).filter(c -> c.nameGet().equals("Games")).count());
            list.stopCustomList();
            list.stopList_locked();
        } finally {
            utilProductPaths.reset(root, "cf");
        }
    }
}
