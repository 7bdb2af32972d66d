/*
 * Copies selected files from the APK assets into the app's files and cache directories on a
 * background thread, then tells a listener. initialize must run first: it stores the Context and
 * builds the list of copy items, each with an asset source, a destination directory and allowed
 * suffixes. copy walks each item recursively and creates a .copied marker when done. copyNeeded
 * compares the bundled meta/md5 with the md5 file that an earlier copy of the meta item placed in
 * the files directory.
 */
package com.talnemex.bstb;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class AssetCopyManager {
  public static final String TAG = "AssetCopyManager";

  private List<CopyItem> mItems;
  private static AssetCopyManager mInstance;
  private Thread mCopyThread;
  private Listener mCopyListener;
  private Context mContext;

  /**
   * Lazily creates the single shared instance; synchronized so that two threads cannot both create
   * one.
   */
  public static synchronized AssetCopyManager instance() {
    if (mInstance == null) {
      mInstance = new AssetCopyManager();
    }
    return mInstance;
  }

  public void copy(Listener copyListener) {
    mCopyListener = copyListener;
    // A new thread starts on every call, so calling copy again before the last copy finishes runs
    // two copies at once.
    mCopyThread = new Thread() {
      public void run() {
        Log.d(TAG, "Copying assets to the filesystem");
        for (CopyItem item : mItems) {
          try {
            // An IOException in one item is printed and the remaining items are still copied.
            copyItemRecursive(item);
          } catch (IOException e) { e.printStackTrace(); }
        }
        Log.d(TAG, "Assets copied");
        try {
          // The marker file is written even if some items failed.
          File markerFile = new File(mContext.getFilesDir(), ".copied");
          markerFile.createNewFile();
        } catch (IOException e) { e.printStackTrace(); }

        // The listener is called on the copy thread, not the caller's thread.
        mCopyListener.onAssetsCopied();
      }
    };
    mCopyThread.start();
  }

  void copyItemRecursive(CopyItem item) throws IOException {
    AssetManager assets = mContext.getAssets();
    byte[] buffer = new byte[1024];
    String[] list = new String[0];

    // A path whose last dot comes after its first character counts as a file with an extension and
    // is never listed. For example, Skins/S/Common is listed as a directory and
    // Skins/S/Common/a.ttf is not.
    String fileExtension = (item.srcPath.lastIndexOf('.') > 0) ?
        item.srcPath.substring(item.srcPath.lastIndexOf('.') + 1) : "";

    if (fileExtension == "") {
      list = assets.list(item.srcPath);
    }

    // An empty listing also means a file, so an extensionless file is copied as well.
    if (list.length > 0) {
      for (String pathName : list) {
        // Each child keeps the parent's destination and gets its own name added. For example, the
        // meta item's child md5 goes to the files directory plus /md5.
        copyItemRecursive(new CopyItem(
                item.srcPath + '/' + pathName,
                item.dstPath + '/' + pathName,
                item.extensions)
        );
      }
    }
    else {
      String lowerCasePath = item.srcPath.toLowerCase();
      // Null suffixes mean copy everything.
      boolean shouldCopy = (item.extensions == null);

      if (!shouldCopy) {
        for(String extension : item.extensions) {
          // Only the path is lowercased, so suffix entries must be lowercase. For example, ttf
          // matches Font.TTF, and * matches any path.
          if (lowerCasePath.endsWith(extension) || extension.equals("*")) {
            shouldCopy = true;
            break;
          }
        }
      }

      if (!shouldCopy) {
        return;
      }

      Log.d(TAG, "Temp: copy from "+item.srcPath+" to "+item.dstPath);
      try (InputStream in = assets.open(item.srcPath)) {
        File outputFile = new File(item.dstPath);
        // Creates any missing destination directories for the nested asset paths.
        outputFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(outputFile)) {
          int len;
          while ((len = in.read(buffer)) != -1){
            out.write(buffer, 0, len);
          }
          out.flush();
        }
      }

      if (item.dstPath.endsWith(".mp4")) {
        // Mode 664 gives read and write to owner and group and read to others.
        Runtime.getRuntime().exec(new String[] {"chmod", "664", item.dstPath});
      }
    }
  }

  /**
   * Returns true on the first differing byte, or on any IOException, such as a missing stored md5
   * file. The loop stops as soon as either stream reports nothing available, so when one file is a
   * prefix of the other they count as equal.
   */
  public boolean copyNeeded() {
    AssetManager assets = mContext.getAssets();
    try (InputStream assetMd5 = assets.open("meta/md5");
         InputStream storedMd5 = new FileInputStream(mContext.getFilesDir().getPath() + "/md5")) {
      while (assetMd5.available() > 0 && storedMd5.available() > 0){
        if (assetMd5.read() != storedMd5.read())
          return true;
      }
    } catch (IOException e) {
      return true;
    }
    Log.d(TAG, "copying not required");
    return false;
  }

  /**
   * Must be called before copy or copyNeeded, since both read mContext and copy reads mItems. Each
   * call replaces the item list.
   */
  public void initialize(Context context, String skinName) {
    mContext = context;
    String targetDataPath = mContext.getFilesDir().getAbsolutePath();
    String targetCachePath = mContext.getCacheDir().getAbsolutePath();

    String[] fontExtensions     = {"ttf", "otf"};
    String[] certExtensions     = {"crt"};
    String[] allExtensions      = {"*"};

    mItems = new LinkedList<CopyItem>();
    // The Common folder is walked twice, once for font suffixes and once for certificate suffixes.
    // Both passes write into the files directory.
    mItems.add(new CopyItem("Skins/" + skinName + "/Common", targetDataPath, fontExtensions));
    mItems.add(new CopyItem("Skins/" + skinName + "/Common", targetDataPath, certExtensions));
    mItems.add(new CopyItem("Skins/" + skinName + "/Data/Video", targetDataPath, allExtensions));
    // The cache assets do not depend on the skin name.
    mItems.add(new CopyItem("Skins/Data/Cache", targetCachePath, allExtensions));
    mItems.add(new CopyItem("meta", targetDataPath, allExtensions));
  }

  private class CopyItem {
    public String srcPath, dstPath;
    public String[] extensions;

    public CopyItem(String srcPath, String dstPath, String[] extensions) {
      this.srcPath    = srcPath;
      this.dstPath    = dstPath;
      this.extensions = extensions;
    }
  }

  public interface Listener {
    void onAssetsCopied();
  }
}
