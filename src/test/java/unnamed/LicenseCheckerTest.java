package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

    private static final ZoneId UTC = ZoneId.of("UTC");

    private static LicenseChecker.DetailedLicenseInfo check(long daysLeft, boolean blocked) {
        LicenseChecker checker = new LicenseChecker();
        checker.configure(LicenseInfo.newBuilder()
                .setNumberOfUsers(50)
                .setExpirationDate(Instant.now().plus(Duration.ofDays(daysLeft)).plus(Duration.ofHours(1)))
                .build(), () -> blocked);
        return checker.checkLicense(UTC);
    }

    @Test
    void withoutALicenceTheDefaultEvaluationEndsToday() {
        LicenseChecker.DetailedLicenseInfo info = new LicenseChecker().checkLicense(UTC);
        assertTrue(info.isEvaluation());
        assertEquals(0, info.getDaysRemaining());
        assertEquals(2, info.getStatus());
        assertEquals(0, info.getNumberOfUsers());
    }

    @Test
    void statusFollowsBlockingExpiryAndTheDaysLeft() {
        LicenseChecker.DetailedLicenseInfo valid = check(100, false);
        assertTrue(valid.isUsable());
        assertEquals(1, valid.getStatus());
        assertEquals(50, valid.getNumberOfUsers());

        LicenseChecker.DetailedLicenseInfo soon = check(3, false);
        assertTrue(soon.isUsable());
        assertEquals(2, soon.getStatus());

        LicenseChecker.DetailedLicenseInfo expired = check(-2, false);
        assertTrue(expired.isExpired());
        assertFalse(expired.isUsable());
        assertEquals(3, expired.getStatus());

        LicenseChecker.DetailedLicenseInfo blocked = check(100, true);
        assertFalse(blocked.isUsable());
        assertEquals(3, blocked.getStatus());

        LicenseChecker.DetailedLicenseInfo tooFar = check(3000, false);
        assertEquals(3, tooFar.getStatus());
    }
}
