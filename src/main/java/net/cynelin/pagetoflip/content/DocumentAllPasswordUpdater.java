package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

import net.cynelin.pagetoflip.network.zip.DocumentSinglePasswordUpdater;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * lists all documents to download password from the server and stores them temporarily into the<br>
 * database
 */

public class DocumentAllPasswordUpdater implements Runnable,
    DocumentSinglePasswordUpdater.OnSinglePasswordUpdateListener {

  /** reloads the passwords of all downloaded documents */
  public static final int TYPE_ALL_DOWNLOADED = 0;
  /** reloads the password of the first document by sort key */
  public static final int TYPE_ONE_RANDOM = 1;

  private final Context mContext;
  private final HashSet<DocumentSinglePasswordUpdater> mTargets;
  private final OnAllPasswordUpdateListener mListener;
  private final int mType;
  private final String mAuthorisation;

  /**
   * constructor to download the passwords of the documents selected by type
   * @param context
   * @param listener
   * @param type
   * @param androidId
   */
  public DocumentAllPasswordUpdater(Context context, OnAllPasswordUpdateListener listener,
      int type, String androidId) {
    // The application context is kept so that a long-running updater does not hold on to an
    // Activity.
    this.mContext = context.getApplicationContext();
    this.mTargets = new HashSet<DocumentSinglePasswordUpdater>();
    this.mListener = listener;
    this.mType = type;
    this.mAuthorisation = androidId;
  }

  /**
   * Synchronized with the single updaters' callbacks, so that none reports completion before all
   * rows are read and added.
   */
  @Override
  public synchronized void run() {
    String authority = mContext.getPackageName() + ".documents";
    final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
        .appendPath("documents").build();

    ContentResolver resolver = mContext.getContentResolver();
    // Only documents with a server purchase id and an access_way other than 1 have passwords to
    // fetch.
    String where = "access_way is not 1 AND purchase_id_server != '' AND purchase_id_server is not null";

    String orderBy = "sort_key";

    if (mType == TYPE_ALL_DOWNLOADED) {
      where += " AND downloaded is 1";
    }
    if (mType == TYPE_ONE_RANDOM) {
      // "Limit 1" is appended to the sort clause because the resolver query takes no separate
      // limit argument.
      orderBy += " Limit 1";
    }

    Cursor c = null;
    try {
      c = resolver.query(uri, new String[] { "_id", "zip" }, where, null,
          orderBy);

      if (c != null) {
        // With no matching rows the listener is told at once; otherwise it is told when the last
        // single updater reports back.
        if (c.getCount() > 0) {
          while (c.moveToNext()) {
            DocumentSinglePasswordUpdater sd = new DocumentSinglePasswordUpdater(c
                .getInt(0), c.getString(1), resolver, authority, mAuthorisation,
                this);
            // Each target is added before its thread starts; a callback waits until this loop ends.
            mTargets.add(sd);
            Thread tr = new Thread(sd, "DocumentSinglePasswordUpdater");
            tr.start();
          }
        }
        else { // all is updated
          // A null cursor reports neither completion nor an error.
          mListener.onAllPasswordUpdate(mType);
        }
      }

    }
    finally {
      IOUtils.closeQuietly(c);
    }

  }

  /**
   * Observer to callback if all Passwords are to be downloaded were downloaded
   */
  public interface OnAllPasswordUpdateListener {

    /** were all passwords to update from the server loaded */
    public void onAllPasswordUpdate(int type);

    /** an error occurred while loading a password */
    public void onError(int type, Exception e);

  }

  @Override
  public synchronized void onSinglePasswordUpdate(DocumentSinglePasswordUpdater singlePasswordUpdate,
      String password) {
    mTargets.remove(singlePasswordUpdate);
    if (mTargets.size() == 0) {
      mListener.onAllPasswordUpdate(mType);
    }
  }

  @Override
  public synchronized void onError(DocumentSinglePasswordUpdater singlePasswordUpdate, Exception e) {
    mTargets.remove(singlePasswordUpdate);
    // An error removes the target without the empty-set check, so if the last target fails,
    // onAllPasswordUpdate is never called.
    mListener.onError(mType, e);
  }

}
