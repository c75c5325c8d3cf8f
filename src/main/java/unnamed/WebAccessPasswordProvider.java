/*
 * Implements the account service for the local directory kept in GaiStore. Lookups delegate to a
 * GaiDirectInterfaceWrapper over the same tree, and the factory methods hand out the local add,
 * move, update, delete and import operations. Web access passwords live in the user's
 * webAccessPasswordHash and webAccessPasswordSalt fields, where a salt of "-" marks a plain token
 * held in the hash field. getAccountSecret issues such a token, changePassword accepts it to store
 * a salted hash of the new password, and login checks a salted hash.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

import wc.browser.accounts.browserAllowedGaiData;
import wc.cf.server.cfsCfgMaster;

public class WebAccessPasswordProvider implements AccountService{
    
    /**
     * The directory is fetched from GaiStore on each call rather than captured, so the wrapper
     * follows whatever tree the store currently holds.
     */
    private GaiDirectInterfaceWrapper passwordStore = new GaiDirectInterfaceWrapper(new GaiDirectInterfaceWrapper.GaiDataProvider(){

        @Override
        public GroupTree getDirectory() {
            return GaiStore.getInstance().getTree();
        }
    });

    @Override
    public String getContentUid(String data) {
        return passwordStore.getContentUid(data);
    }

    @Override
    public String getFilterUid(String data) {
        return passwordStore.getFilterUid(data);
    }

    @Override
    public String buildTreeText(boolean supportsLabels, browserAllowedGaiData type, long uid, String key) {
        return passwordStore.buildTreeText(supportsLabels, type, uid, key);
    }

    @Override
    public long getUidByName(String data) {
        return passwordStore.getUidByName(data);
    }

    @Override
    public Session newAddOperation(GaiRecord record) {
        return new ApplyPolicyOperation(record);
    }

    @Override
    public ExtendedProvider newMoveOperation(Collection<Long> ids, Collection<String> data, GaiUser gaiData) {
        return new BlockListOperation(ids, data, gaiData);
    }

    /**
     * Without a parentUid column, the plain update is returned as is. parentUid otherwise stays in
     * the columns, so the update also sets it as a field.
     */
    @Override
    public ResultHandler newUpdateOperation(Collection<Long> ids, Collection<String> data, Map<String, String> columns) {
        PolicyUpdateOperation update = new PolicyUpdateOperation(ids, data, columns);
        if (columns == null || !columns.containsKey("parentUid")) {
            return update;
        }
        // A new parent moves the entries first, as the cloud update does; then their fields are updated.
        ExtendedProvider move = newMoveOperation(ids, data, getDirectory().findByUid(IntParser.parseLong(-1L, columns.get("parentUid"))));
        // The move and the update are both built before provide is called, so the parent is looked
        // up now. A failed move's result is returned, and the update never runs.
        return () -> {
            GaiOperationResult moved = move.provide();
            return moved.isSuccess() ? update.provide() : moved;
        };
    }

    @Override
    public SecondaryProvider newDeleteOperation(Collection<Long> ids, Collection<String> data) {
        return new DeleteNonCloudOperation(ids, data);
    }

    @Override
    public TertiaryProvider newImportOperation(ImportJob job) {
        return new ResetOperation(job);
    }

    @Override
    public ResetCloudOperation newResetOperation() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public GroupTree getDirectory() {
        return GaiStore.getInstance().getTree();
    }

    @Override
    public void refresh() {
    }

    /**
     * The user name normalizer of the installation's directory settings.
     */
    @Override
    public GaiIdNormalizer getIdNormalizer() {
        // Built anew on each call from two customer settings, with false passed as the fallback
        // for each.
        return new GaiIdNormalizer(
            ServiceLocator.getDataBooleanOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_CASE_SENSITIVITY", false),
            ServiceLocator.getDataBooleanOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_DOMAIN_NAMES", false)
        );
    }

    @Override
    public ServerSettings getServerSettings() {
        return new ServerSettings(cfsCfgMaster.getServerName(), cfsCfgMaster.getServerPort());
    }
    
    /**
     * Returns null for an unknown name. If the stored salt is "-", the existing token is returned
     * as is. Otherwise a new token of 8 letters and digits from SecureRandom replaces the
     * password, stored with salt "-" through the update operation for this user name, and that
     * token is returned.
     */
    @Override
    public String getAccountSecret(String name){
         GaiUser gaiData = getDirectory().findByName(name);
        if(gaiData != null){
            // a salt of "-" marks a plain token stored in the hash field
            if(gaiData.getPasswordSalt().equals("-")){
                return gaiData.getPasswordHash();
            } else {
                // RandomStringUtils with start and end of 0 draws from the whole character range,
                // keeping only letters and digits.
                String newPassword = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
                GaiRecord record = gaiData.toGaiPropertiesWithParent(DeviceAddress.fourSerial);
                record.putField("webAccessPasswordHash", newPassword);
                record.putField("webAccessPasswordSalt", "-");
                
                HashMap<String, String> columns = new HashMap<>();
                columns.put("webAccessPasswordHash", newPassword);
                columns.put("webAccessPasswordSalt", "-");
                ArrayList<String> data = new ArrayList<>();
                data.add(gaiData.getName());
                // An empty group list and the single name limit the update to this user.
                newUpdateOperation(new ArrayList<Long>(), data, columns).provide();
                
                return newPassword;
            }
        }
        return null;
    }

    /**
     * The supplied value is hashed with the user's stored salt and compared as a string with the
     * stored hash; an unknown name and a mismatch both give FAILED.
     */
    @Override
    public AccountService.LoginResult login(String name, String passHash) {
        GaiUser gaiData = getDirectory().findByName(name);
        if(gaiData != null){
            String result = StringUtils.bytesToString(HashUtil.hashWithSalt(passHash, gaiData.getPasswordSalt()).getHash(), "UTF-8");
            if(result.equals(gaiData.getPasswordHash())){
                return AccountService.LoginResult.SUCCESS;
            } else {
                return AccountService.LoginResult.FAILED;
            }
        } else {
            return AccountService.LoginResult.FAILED;
        }
    }

    /**
     * An unknown name gives FAILED. A stored salt other than "-", a null token, or a token that
     * differs from the stored hash gives FAILED_TOKEN.
     */
    @Override
    public AccountService.TokenResult changePassword(String name, String token, String newPassword) {
        GaiUser gaiData = getDirectory().findByName(name);
        if(gaiData != null){
            // only a plain token (marked by a salt of "-") is accepted for a change
            if("-".equals(gaiData.getPasswordSalt()) && token != null && gaiData.getPasswordHash() != null
                    && MessageDigest.isEqual(gaiData.getPasswordHash().getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))){
                
                // A fresh salt comes with the new hash, and both replace the token fields through
                // the same single-user update that getAccountSecret uses.
                HashUtil.HashResult hash = HashUtil.hash(newPassword);
                GaiRecord record = gaiData.toGaiPropertiesWithParent(DeviceAddress.fourSerial);
                record.putField("webAccessPasswordHash", StringUtils.bytesToString(hash.getHash(), "UTF-8"));
                record.putField("webAccessPasswordSalt", StringUtils.bytesToString(hash.getSalt(), "UTF-8"));
                
                HashMap<String, String> columns = new HashMap<>();
                columns.put("webAccessPasswordHash", StringUtils.bytesToString(hash.getHash(), "UTF-8"));
                columns.put("webAccessPasswordSalt", StringUtils.bytesToString(hash.getSalt(), "UTF-8"));
                ArrayList<String> data = new ArrayList<>();
                data.add(gaiData.getName());
                newUpdateOperation(new ArrayList<Long>(), data, columns).provide();
                
                return AccountService.TokenResult.SUCCESS;
            } else {
                return AccountService.TokenResult.FAILED_TOKEN;
            }
        } else {
            return AccountService.TokenResult.FAILED;
        }
    }
    
}
