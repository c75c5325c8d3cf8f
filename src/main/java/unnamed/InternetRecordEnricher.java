/*
 * Normalizes each internet record's username and, when no group is set, looks the user up in the
 * directory to fill the group: the path of the parent node for a user with a nonzero parent uid,
 * otherwise the admin name. process returns true for every record.
 */
package unnamed;

import wc.reporter.parsers.records.BaseInternetRecord;

public class InternetRecordEnricher implements RecordProcessor<BaseInternetRecord> {
    private final GaiDirectInterfaceWrapper userDirectory;
    private final GaiIdNormalizer usernameNormalizer;

    public InternetRecordEnricher(GaiDirectInterfaceWrapper client, GaiIdNormalizer usernameNormalizer) {
        this.userDirectory = client;
        this.usernameNormalizer = usernameNormalizer;
    }

    @Override
    public boolean process(BaseInternetRecord entity) {
        // Normalization runs first so that the directory lookup and the stored record both use the
        // normalized name.
        entity.setUsername(usernameNormalizer.normalize(entity.getUsername()));
        if (entity.getGroup() == null) {
            GaiUser u = userDirectory.findNode(entity.getUsername());

            if (u != null && u.getParentUid() != 0) {
                entity.setGroup(userDirectory.getUidPath(u.getParentUid()));

            } else {
                //user not in directory or at root
                entity.setGroup(GaiDirectory.getAdminName());
            }
        }

        return true;
    }
}
