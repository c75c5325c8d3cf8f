package wc.utils.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.NoListPlugin;
import unnamed.PluginConfigReader;

class pluginCfgDataTest {

    @TempDir
    Path dir;

    @Test
    void aDownloadAddressWithParametersIsReadBackAsWritten() throws Exception {
        pluginCfgData data = new pluginCfgData();
        data.pluginSet(new NoListPlugin());
        data.pluginClassNameSet(NoListPlugin.class.getName());
        data.remoteUrlSet("http://lists.example.test/get?list=standard&format=war");
        data.remotePasswordSet("pa\"ss&word");
        // as the plugin registry writes plugins.xml
        Path file = Files.writeString(dir.resolve("plugins.xml"), "<top>\n" + data.toXml() + "</top>\n");

        PluginConfigReader reader = new PluginConfigReader(file.toString());
        assertTrue(reader.parseData());
        pluginCfgData read = reader.getPlugins().first();
        assertEquals("http://lists.example.test/get?list=standard&format=war", read.remoteUrlGet());
        assertEquals("pa\"ss&word", read.remotePasswordGet());
    }
}
