/*
 * Reports where uploaded files for a device go: one directory per device serial number under the
 * product uploads directory, returned as an absolute path.
 */
package wc.jetty.jal.cloud;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceAddress;

import wc.utils.utilProductPaths;

public class FileUpload extends AbstractCloudBase{

    /**
     * Basic constructor
     *
     * @param ident String
     */
    public FileUpload(String ident) {
        super(ident);
    }

    public static String getUploadDir(DeviceAddress key) {
        final File uploadDir = new File(utilProductPaths.getUploadsDirectory() + utilProductPaths.getFileSeparator() + key.getSerialNumber());
        return uploadDir.getAbsolutePath();
    }

    public String getUploadDefaults() throws JSONException {
        final JSONObject response = new JSONObject();
        // The reply carries that path under "uploadDir" together with success set to 1.
        final String uploadDirStr = getUploadDir(getIdent());

        response.put("uploadDir", uploadDirStr);
        response.put("success", 1);

        return response.toString();
    }
}
