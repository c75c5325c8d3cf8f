package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultBypassServiceTest {

    @TempDir
    Path dir;

    @Test
    void bypassRulesAreMatchedStoredAndReadBack() {
        String file = dir.resolve("authentication.json").toString();
        BypassService service = new DefaultBypassService(new BypassFileStorage(file));
        BypassConfig site = new BypassConfig("*.example.com", "*", BypassConfig.BypassReason.SITE_AUTHENTICATION);
        service.addBypass(site);
        service.addBypass(new BypassConfig("updates.vendor.net", "agent*", BypassConfig.BypassReason.USER));

        // the url pattern is tried on the full url and on the host
        assertTrue(service.findEntry("http://www.example.com/login", "www.example.com", "Mozilla/5.0").isPresent());
        assertTrue(service.findBypass("example.com", "curl").isPresent());
        assertFalse(service.findBypass("badexample.com", "curl").isPresent());
        assertTrue(service.findBypass("updates.vendor.net", "agent/2").isPresent());
        assertFalse(service.findBypass("updates.vendor.net", "browser").isPresent());
        assertEquals(2, service.findById(site.getId()).get().getHitCount());

        // read back from the file by a new service
        BypassService reloaded = new DefaultBypassService(new BypassFileStorage(file));
        assertEquals(2, reloaded.getBypasses().size());
        BypassConfig stored = reloaded.findBypass("a.example.com", "x").get();
        assertEquals(BypassConfig.BypassReason.SITE_AUTHENTICATION, stored.getReason());

        reloaded.updateBypass(stored.getId(), new BypassConfig("*.example.org", "*", BypassConfig.BypassReason.USER));
        assertFalse(reloaded.findBypass("a.example.com", "x").isPresent());
        assertTrue(reloaded.findBypass("a.example.org", "x").isPresent());

        reloaded.setBypassDisabled(stored.getId(), true);
        assertFalse(reloaded.findBypass("a.example.org", "x").isPresent());
        BypassService third = new DefaultBypassService(new BypassFileStorage(file));
        assertFalse(third.findBypass("a.example.org", "x").isPresent());

        BypassConfig vendor = third.findBypass("updates.vendor.net", "agent").get();
        third.removeBypass(vendor.getId());
        assertEquals(1, new DefaultBypassService(new BypassFileStorage(file)).getBypasses().size());
    }

    @Test
    void aProxyAuthenticationFailureIsBypassedForTheWholePathBeforeTheQuery() {
        BypassService service = new DefaultBypassService(new BypassFileStorage(dir.resolve("authentication.json").toString()));
        BypassConcernHandler handler = new BypassConcernHandler(service, new DefaultAuthenticationMonitor(), info -> true, agent -> false);
        WebLogRecord hit = new WebLogRecord();
        hit.setAuthInfo(new SessionData("127.0.0.1", false, false));
        hit.setFullUrl("http://updates.vendor.net/check?v=2");
        hit.setUserAgent("updater");
        hit.setStatusCode("407");
        handler.handle(hit);
        assertEquals("http://updates.vendor.net/check", service.findBypass("http://updates.vendor.net/check", "updater").get().getUrl());
    }
}
