/*
 * Declares what a cloud storage provider must offer: authentication through a URI and a returned
 * code, fetching a metadata database and single files, listing folders, and keeping track of the
 * chosen library path and the libraries opened. Long transfers report progress through
 * CloudProgressReporter. Failures surface as CloudException or IOException.
 */
package com.torbeto.cclibrary.Cloud;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public interface CloudAPI {
  /**
   * Holds a folder name and whether it has subfolders, as returned by getFoldersAt. The fields are
   * package-private, so only code in this package reads them.
   */
  public static class FolderInfo {
    public FolderInfo(String name, boolean hasSubfolders) {
      this.name=name;
      this.hasSubfolders=hasSubfolders;
    }
    String name;
    boolean hasSubfolders;
  };

  public static interface CloudProgressReporter {
    void reportProgress(String message, int progress);
  }

  public boolean initialize();
  public String getProviderName();
  public String getSimpleProviderName();
  public boolean needsNetwork();
  public String getAuthenticationUri();
  public String getRedirectUri();
  public void finishAuthentication(String code);
  public boolean getMetadataDb(File path, CloudProgressReporter progress) throws CloudException, IOException; 
  public boolean fileExists(String path);
  /**
   * Streams the file into output instead of returning its bytes, reporting progress with the given
   * message. CloudDownloader treats a false result as a failed transfer.
   */
  public boolean getFile(String path, OutputStream output, CloudProgressReporter progress, String progressMessage) throws IOException;
  public byte[] getFile(String path) throws CloudException, IOException;
  public ArrayList<FolderInfo> getFoldersAt(String folder) throws CloudException;  
  public void setLibraryPath(String path);
  public String getLibraryPath();
  public File getLocalLibraryPath();
  public Date getLastUpdated();
  public ArrayList<String> getAllLibrariesOpened();
  public void removeFromLibrariesOpened(String name);
  public void clearConnectionInformation();

  public class CloudException extends Exception {
    public CloudException(String message) {
      super(message);
    }
  }
}
