package com.torbeto.cclibrary.Cloud.local;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.BaseCloudAPI;
import com.torbeto.cclibrary.Cloud.CloudAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LocalLibraryProvider extends BaseCloudAPI implements CloudAPI {

    @Override
    protected String getAccountPrefsName() {
        return "LOCAL_LIBRARY_PREFS";
    }

    @Override
    public boolean initialize() {
        return true;
    }

    /**
     * A local library needs no authentication.
     * @return always null
     */
    @Override
    public String getAuthenticationUri() { return null; }

    @Override
    public void finishAuthentication(String uid) {
        throw new IllegalStateException("finishAuth in local library");
    }

    // A local library has no redirect uri
    @Override
    public String getRedirectUri() {
        throw new IllegalStateException("LocalLib asked for redirect URI");
    }

    /**
     * Returns byte[] containing the file at the given path or throws CloudException
     * @param fromPath path
     * @return file contents as byte[]
     * @throws com.torbeto.cclibrary.Cloud.CloudAPI.CloudException thrown if reading file fails
     */
    @Override
    public byte[] getFile(String fromPath) throws CloudException, IOException {
        ByteArrayOutputStream byteOutputStream=new ByteArrayOutputStream();
        boolean success = getFile(fromPath, byteOutputStream, null, "");
        if(!success)
            throw new CloudException(fromPath);
        return byteOutputStream.toByteArray();
    }

    /**
     * Read the file at the given path below the library folder and write it to the given output stream.
     * The output stream is not closed.
     * @param fromPath path relative to the library folder
     * @param output output stream to write file to
     * @param progressListener not used
     * @return true if read succeeded
     * @throws IOException if there is a problem reading the file.
     */
    @Override
    public boolean getFile(String fromPath, OutputStream output,
                           CloudProgressReporter progressListener, String md5) throws IOException {
        File srcFile = new File(getPref("LIBRARY_PATH"), fromPath);
        InputStream is=null;
        try {
            // get input stream
            is=new FileInputStream(srcFile);
            // copy stream
            byte[] buffer=new byte[4096];
            int bytesRead= 0;
            while((bytesRead=is.read(buffer))!=-1) {
                output.write(buffer, 0, bytesRead);
            }
            return true;
        } finally {
            if(is!=null) is.close();
        }
    }

    /**
     * Copy the library's metadata database to the given file, unless its last modified timestamp
     * equals the stored revision.
     * @param localDatabaseFile retrieve metadataDb to file with this name
     * @param progressReporter passed on to the file copy
     * @return true if the database was retrieved
     * @throws CloudException if the library folder has no metadata database
     */
    @Override
    public boolean getMetadataDb(File localDatabaseFile, CloudProgressReporter progressReporter) throws CloudException, IOException {
        File srcFile = new File(getPref("LIBRARY_PATH"), "metadata.db");
        if (!srcFile.exists()) throw new CloudException(srcFile.getPath());
        boolean getDb=true;
        String lastRev = getPref("METADATA_DB_REV"+getPref("LIBRARY_PATH").replace("/", "."));
        long currentRevMillis = srcFile.lastModified();
        String currentRev = Long.toString(currentRevMillis);
        // finish early if rev has not changed and the local copy is still there
        if (localDatabaseFile.exists() && currentRev.equals(lastRev)) getDb = false;
        if (getDb) {
            OutputStream os = new FileOutputStream(localDatabaseFile);
            try {
                getFile("metadata.db", os, progressReporter, "");
            } finally {
                os.close();
            }
            setPref("METADATA_DB_REV"+getPref("LIBRARY_PATH").replace("/", "."), currentRev);
            setLastUpdated();
        }
        changeAllLibrariesOpened(getPref("LIBRARY_PATH"), false);
        return getDb;
    }

    /**
     * List all folders at the given path.
     * @param atPath path refer to a folder
     * @return ArrayList with FolderInfo objects.
     */
    @Override
    public ArrayList<FolderInfo> getFoldersAt(String atPath) {
        File dir = new File(atPath);
        if (!dir.isDirectory()) {
            throw new IllegalStateException("LocalLib wants children of non-dir");
        }
        ArrayList<FolderInfo> list = new ArrayList<FolderInfo>();
        String [] dirs = dir.list(new FilenameFilter () {
            @Override
            public boolean accept(File directory, String filename) {
                return new File(directory, filename).isDirectory();
            }
        });
        if(dirs!=null)
            for(String d:dirs) {
                File md = new File(new File(dir, d), "metadata.db");
                list.add(new FolderInfo(d, fileExists(md.getPath())));
            }
        return list;
    }

    @Override
    public boolean fileExists(String atPath) {
        return new File(atPath).exists();
    }

    @Override
    public String getSimpleProviderName() {
        return "LocalLibrary";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderLocalLibrary);
    }

    @Override
    public boolean needsNetwork() {
        return false;
    }
}
