/*
 * Makes database opens obey the pack's database policy, checked against a size in bytes.
 * openDatabase checks the existing file's size before delegating to the superclass, and
 * getDatabaseHelper checks again with the size the helper reports. When the policy is violated,
 * checkPolicy notifies the policy violation handler and rethrows, and both callers turn that into
 * a null result.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFile;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.DatabasePolicy;
import com.quadaza.mowbly.policy.DatabasePolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.File;

public class EnterpriseDatabaseFeature extends DatabaseFeature {

    @Override
    @Method(async = true, args = {
            @Argument(name = "name", type = String.class),
            @Argument(name = "storageLevel", type = int.class),
            @Argument(name = "version", type = int.class),
            @Argument(name = "password", type = String.class)
    })
    public Response openDatabase(String name, int storageLevel, int version,
                                 String password) {
        // Get database file path
        String dbPath = getPath(name, storageLevel);
        // Check policy
        try {
            // File.length() returns 0 for a file that does not exist yet, so a new database is
            // checked with size 0.
            checkPolicy(new File(dbPath).length());
        } catch (PolicyViolationException ex) {
            // The superclass is never called, so the database is not opened, and the handler has
            // already been told of the violation.
            return null;
        }

        // Delegate the call to super class.
        return super.openDatabase(name, storageLevel, version, password);
    }

    @Override
    protected String getPath(String fileName, int storageLevel) {
        // The path depends on the active account, the bound pack and the storage level, not only
        // on the name.
        final UserAccount userAccount =
                EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
        return new EnterpriseMowblyFile(fileName).setPack(pack)
                .setAccount(userAccount).setStorageLevel(storageLevel).getAbsolutePath();
    }

    @Override
    protected DatabaseHelper getDatabaseHelper(String path) {
        DatabaseHelper databaseHelper = super.getDatabaseHelper(path);
        try {
            // This is a second check, using the size from the open helper rather than the file
            // length used in openDatabase.
            checkPolicy(databaseHelper.getDatabaseSize());
        } catch (PolicyViolationException ex) {
            // Callers get no helper when the size breaks the policy.
            return null;
        }
        return databaseHelper;
    }

    /**
     * If there is no pack or the pack has no policy, nothing is checked and the call always
     * passes.
     */
    private void checkPolicy(final long databaseSize) throws PolicyViolationException {
        // Get the pack.
        Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
        // Check access policy (if any)
        if (pack != null && pack.getPolicy() != null) {
            // Get user account.
            UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
            // Get database policy.
            final DatabasePolicy databasePolicy = pack.getPolicy().getDatabasePolicy();
            // Enforce the policy.
            try {
                databasePolicy.enforce(new DatabasePolicyRequest() {

                    @Override
                    public long getDatabaseSize() {
                        return databaseSize;
                    }
                });
            } catch (PolicyViolationException ex) {
                // Policy is violated, let the handler handle it.
                EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(
                        userAccount, pack, databasePolicy, ex);
                // Throw exception to chain.
                throw ex;
            }
        }
    }
}
