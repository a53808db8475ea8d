package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.FilesPolicy;
import com.quadaza.mowbly.policy.FilesPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Every file call first runs the pack's files policy, as a read or a write request, together with
 * the storage already used. A violation makes the call return null without reaching FileFeature.
 */
public class EnterpriseFileFeature extends FileFeature {

    /**
     * Returns the same shared service for any path or storage type. It is fetched once and kept in
     * fileService.
     */
    protected FileService getFileService(String path, String storageTypeStr) {
        if (fileService == null) {
            fileService = EnterpriseMowbly.getFileService();
        }
        return fileService;
    }

    @Override
    protected File getAbsoluteFile(String path, JsonObject options) {
        // This writes path into the caller's options object, so the change stays visible to the
        // caller. The file is resolved from options, not from the path argument.
        options.addProperty("path", path);
        final UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePage enterprisePage = (EnterprisePage) ((EnterpriseFeatureBinder)binder).getPage();

        EnterpriseMowblyFileServiceUtil enterpriseMowblyFileServiceUtil =
                (EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil();
        // Get absolute file
        return enterpriseMowblyFileServiceUtil.getFileForOptions(
                options, userAccount, enterprisePage);
    }

    @Override
    protected String getAbsolutePath(String path, JsonObject options) {
        // Going through getAbsoluteFile means this also adds path to options.
        return getAbsoluteFile(path, options).getAbsolutePath();
    }

    /**
     * Get the root directory, after checking the files policy.
     *
     * @param path  Path for this request.
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Override
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response getRootDirectory(String path, JsonObject options) {

        // Check policy
        try {
            // The policy check resolves its file from options alone. Reading the root directory
            // counts as a read.
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.getRootDirectory(path, options);
    }

    /**
     * Check to see if the given directory path exists.
     *
     * @param path  Path to the directory we want to check for.
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response testDirExists(String path, JsonObject options) {

        // Check policy
        try {
            // Existence checks count as reads, so a policy that blocks reads also blocks these
            // tests.
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.testDirExists(path, options);
    }

    /**
     * Check to see if the given file path exists.
     *
     * @param path  Path to the file we want to check for.
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response testFileExists(String path, JsonObject options) {

        // Check policy
        try {
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.testFileExists(path, options);
    }

    /**
     * Gets a directory.
     *
     * @param path  Path to the directory
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response getDirectory(String path, JsonObject options) {
        // Check policy
        try {
            // Read requests pass isWrite false, so the policy decides them on the read flag and
            // the storage sizes.
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.getDirectory(path, options);
    }

    /**
     * Gets a file.
     *
     * @param path  Path to the file
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response getFile(String path, JsonObject options) {
        // Check policy
        try {
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.getFile(path, options);
    }

    /**
     * Remove a directory.
     *
     * @param path  Path to the directory
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response deleteDirectory(String path, JsonObject options) {
        // Check policy
        try {
            // Deleting is checked as a write request. There is no separate delete flag for files.
            checkPolicy(false, true, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.deleteDirectory(path, options);
    }

    /**
     * Delete a file
     *
     * @param path  Path to the file
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response deleteFile(String path, JsonObject options) {
        // Check policy
        try {
            // File deletion uses the same write check as deleteDirectory.
            checkPolicy(false, true, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.deleteFile(path, options);
    }


    /**
     * Get a file as text.
     *
     * @param path  Path to the file
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response read(String path, JsonObject options) {
        // Check policy
        try {
            // Text and data reads share the same read check.
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.read(path, options);
    }

    /**
     * Get a file as data.
     *
     * @param path  Path to the file
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response readData(String path, JsonObject options) {
        // Check policy
        try {
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.readData(path, options);
    }

    /**
     * Write content to a file.
     *
     * @param path  Path to the file
     * @param content Content to write.
     * @param isString  Write mode.
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "fileContent", type = String.class),
            @Argument(name = "mode", type = boolean.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response write(String path, String content, boolean isString, JsonObject options) {
        // Check policy
        try {
            // The size passed to the policy is usage before this write. The length of content is
            // not counted.
            checkPolicy(false, true, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.write(path, content, isString, options);
    }

    /**
     * Write data as content to a file.
     *
     * @param path  Path to the file
     * @param content Content to write.
     * @param append  Write mode.
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "fileContent", type = String.class),
            @Argument(name = "mode", type = boolean.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response writeData(String path, String content, boolean append, JsonObject options) {
        // Check policy
        try {
            // The append mode does not affect the policy check.
            checkPolicy(false, true, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.writeData(path, content, append, options);
    }

    /**
     * Get files from the given path in JSON String Format
     *
     * @param absoluteFilePath Path of the files to list.
     * @param options Options for this request.
     *
     * @return Response of the super class, or null if the policy is violated
     */
    @Method(async = true, args = {
            @Argument(name = "path", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    @Override
    public Response getFilesJSONString(String absoluteFilePath, JsonObject options) {
        // Check policy
        try {
            // The file checked is resolved from options, not from absoluteFilePath.
            checkPolicy(true, false, options);
        } catch (PolicyViolationException ex) {
            return null;
        }
        // Delegate the call to super class.
        return super.getFilesJSONString(absoluteFilePath, options);
    }

    // Check policy with request.
    private void checkPolicy(final boolean isRead, final boolean isWrite, final JsonObject options) throws PolicyViolationException {
        // Get the pack.
        Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
        // Check access policy (if any)
        if (pack != null && pack.getPolicy() != null) {
            // Get user account.
            UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
            // Get actual file
            File actualFile = ((EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil())
                    .fromFileOptions(options).setAccount(userAccount).setPack(pack).getAbsoluteFile();
            // Get the storage type used (0 if not given)
            int storageType = 0;
            // A missing storageType is treated as 0, so the request is checked as internal
            // storage.
            if (options.get("storageType") != null) {
                storageType = options.get("storageType").getAsInt();
            }
            // level is required whenever the pack has a policy. For example, storageType 2 with
            // level 1 reports actualFile's folder size as cache usage and 0 as internal. Level 2
            // reports 0 for both, and storageType 1 always reports 0 for both.
            int level = options.get("level").getAsInt();
            // Get cache storage size used (only if storage type is 2 and level is not 2).
            final long cacheStorageSizeUsed =
                    (storageType == FileService.CACHE &&
                            level != 2) ? getFileService().folderSize(actualFile) : 0;
            // Get internal storage size used (only if storage type is 0 and level is not 2).
            final long internalStorageSizeUsed =
                    (storageType == FileService.INTERNAL_STORAGE &&
                            level != 2) ? getFileService().folderSize(actualFile) : 0;
            // Get files policy.
            final FilesPolicy filesPolicy = pack.getPolicy().getFilesPolicy();
            // Final storage used.
            final int storageTypeUsed = storageType;
            // Enforce the policy.
            try {
                // At most one of the two sizes is non-zero. enforce throws on denial, and the
                // violation is reported to the handler before being rethrown to the caller.
                filesPolicy.enforce(new FilesPolicyRequest() {
                    @Override
                    public long getCacheStorageSizeUsed() {
                        return cacheStorageSizeUsed;
                    }

                    @Override
                    public long getInternalStorageSizeUsed() {
                        return internalStorageSizeUsed;
                    }

                    @Override
                    public boolean isReadRequest() {
                        return isRead;
                    }

                    @Override
                    public boolean isWriteRequest() {
                        return isWrite;
                    }

                    @Override
                    public int getStorageType() {
                        return storageTypeUsed;
                    }
                });
            } catch (PolicyViolationException ex) {
                // Policy is violated, let the handler handle it.
                EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(userAccount, pack, filesPolicy, ex);
                // Throw exception to chain.
                throw ex;
            }
        }
    }
}
