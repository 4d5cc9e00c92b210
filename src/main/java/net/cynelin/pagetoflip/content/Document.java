package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPage;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.content.xml.Setting;
import net.cynelin.pagetoflip.content.xml.Tab;
import net.cynelin.pagetoflip.content.xml.XmlLoadingQueue;
import net.cynelin.pagetoflip.content.xml.XmlLoadingTask;
import net.cynelin.pagetoflip.content.xml.XmlProvider;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;
import net.cynelin.pagetoflip.purchase.PurchaseWrapper;

/**
 * Central Model class which represents an Document
 */
public class Document extends Item implements XmlLoadingQueue.OnMappingChangeListener {

  /** key, to forward/receive the Document from a intent/bundle to next screen */
  public static final String KEY = "DOCUMENT_KEY";

  /** key, to forward/receive the Page id from a intent/bundle to next screen */
  public static final String KEY_PAGE_ID = "DOCUMENT_PAGE_ID";

  /** key, to forward/receive the Page number from a intent/bundle to next screen */
  public static final String KEY_PAGE = "DOCUMENT_PAGE";

  /** list of all SQL table columns which must be allocated to this class */
  private static final String[] projection = { "downloaded", "purchase_id",
      "purchase_id_server", "password", "lastupdate", "filesize", "sd_url", "web",
      "version_client", "version_server", "server_deleted", "access_level", "entity_name",
      "access_way", "preview_url", "price", "zip", "tags", "tocItems", "downloaded_date" };

  public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {

    @Override
    public Document createFromParcel(Parcel parcel) {
      return new Document(parcel);
    }

    @Override
    public Document[] newArray(int size) {
      return new Document[size];
    }

  };

  // All fields must be synchronized with Bundle and Cursor initial method

  private boolean mDownloaded;
  private String mPurchaseId; // marketId
  private String mPurchaseIdServer; // id at the Server
  private String mPassword;
  private Date mDate;
  private int mFileSize;
  private String mSdPath;
  private String mWebPath;
  private int mVersionClient;
  private int mVersionServer;
  private boolean mServerDeleted;
  private boolean mForceOnline;
  private String mAccessLevel;
  private String mEntityName;
  private int mAccessWay;
  private String mPreviewUrl;
  private String mPrice;
  private String mZipUrl;
  private String mTags; // TODO object Tags
  private String mToc; // TODO object TOC
  private Date mDownloadedDate;
  // assigned XML objects
  private Data mData;
  private Setting mSetting;
  private SearchPages mSearchPages;

  private ArrayList<OnLoadCompleteListener> mOnLoadCompleteListeners;

  /**
   * @param context
   * @param documentId id of the requested Document
   * @return the requested Document object or null if it is not in the database
   */
  public static Document get(Context context, long documentId) {
    return ItemUtils.getDocumentForId(context, documentId);
  }

  /**
   * marks all update-Documents as notified<br>
   * use this method if all updates of to update-tab is opened
   * @param context Context to receive update-Documents
   */
  public static void setNotified(Context context) {
    // TODO make it raw in content provider
    String authority = context.getPackageName() + ".documents";
    Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
        .appendPath("raw").build();

    ContentResolver resolver = context.getContentResolver();
    String sql = "UPDATE documents SET version_notify = version_server";
    resolver.update(uri, null, sql, null);
  }

  /**
   * fills a ArrayList<Document> with data
   * @param data Cursor from a DocumentsContentProvider
   * @return Filled ArrayList
   */
  public static ItemList createArrayListFromCursor(Cursor data) {
    if (data == null) {
      throw new RuntimeException("cursor==null");
    }
    if (!data.isBeforeFirst())
      data.moveToPosition(-1);

    ItemList list = new ItemList();

    while (data.moveToNext()) {
      list.add(new Document(data));
    }
    return list;
  }

  /**
   * @return a String-Array with all columns to be served by Document
   */
  public static String[] getProjection() {
    String[] strings = Item.getProjection();
    strings = Arrays.copyOf(strings, strings.length + Document.projection.length);
    // Item's columns come first and Document's follow, so a Document column's cursor index is
    // Item.getProjection().length plus its position in projection; e.g. with 10 Item columns,
    // "downloaded" is column 10.
    System.arraycopy(Document.projection, 0, strings, Item.getProjection().length,
        Document.projection.length);
    return strings;
  }

  /**
   * generates a new Document object for use in other activities<br>
   * warning: Bundle objects do not return parts or all of its data (marked as download)
   * @param cursor Cursor from a DocumentsContentProvider
   */
  public Document(Cursor cursor) {
    super(cursor);
    // Column indexes are looked up by name in the combined projection, so the cursor must have
    // been queried with exactly getProjection() in that order; a different projection reads the
    // wrong columns.
    List<String> projection = Arrays.asList(Document.getProjection());

    int idxDownloaded = projection.indexOf("downloaded");
    int idxPurchaseId = projection.indexOf("purchase_id");
    int idxPurchaseIdServer = projection.indexOf("purchase_id_server");
    int idxPassword = projection.indexOf("password");
    int idxDate = projection.indexOf("lastupdate");
    int idxFileSize = projection.indexOf("filesize");
    int idxSdPath = projection.indexOf("sd_url");
    int idxWebPath = projection.indexOf("web");
    int idxVersionClient = projection.indexOf("version_client");
    int idxVersionServer = projection.indexOf("version_server");
    int idxServerDeleted = projection.indexOf("server_deleted");
    int idxAccessLevel = projection.indexOf("access_level");
    int idxEntityName = projection.indexOf("entity_name");
    int idxAccessWay = projection.indexOf("access_way");
    int idxPreviewUrl = projection.indexOf("preview_url");
    int idxPrice = projection.indexOf("price");
    int idxZipUrl = projection.indexOf("zip");
    int idxTags = projection.indexOf("tags");
    int idxToc = projection.indexOf("tocItems");
    int idxDownloadedDate = projection.indexOf("downloaded_date");

    this.mDownloaded = cursor.getShort(idxDownloaded) > 0;
    // A null or missing downloaded_date reads as 0 and becomes the epoch date, never null, so
    // callers cannot tell "never downloaded" from a stored 0.
    this.mDownloadedDate = new Date(cursor.getLong(idxDownloadedDate));
    this.mPurchaseId = cursor.getString(idxPurchaseId);
    this.mPurchaseIdServer = cursor.getString(idxPurchaseIdServer);
    this.mPassword = cursor.getString(idxPassword);
    this.mDate = new Date(cursor.getLong(idxDate));
    this.mFileSize = cursor.getInt(idxFileSize);
    this.mSdPath = cursor.getString(idxSdPath);
    // TODO temporary fix for file path containing mobile.html
    if (mSdPath != null) {
      this.mSdPath = mSdPath.replace("/mobile.html", "");
    }
    this.mWebPath = cursor.getString(idxWebPath);
    if (mWebPath != null) {
      this.mWebPath = mWebPath.replace("/mobile.html", "");
    }
    this.mVersionClient = cursor.getInt(idxVersionClient);
    this.mVersionServer = cursor.getInt(idxVersionServer);
    this.mServerDeleted = cursor.getShort(idxServerDeleted) > 0;
    this.mAccessLevel = cursor.getString(idxAccessLevel);
    this.mEntityName = cursor.getString(idxEntityName);
    this.mAccessWay = cursor.getInt(idxAccessWay);
    this.mPreviewUrl = cursor.getString(idxPreviewUrl);
    this.mPrice = cursor.getString(idxPrice);
    this.mZipUrl = cursor.getString(idxZipUrl);
    this.mTags = cursor.getString(idxTags);
    this.mToc = cursor.getString(idxToc);
  }

  public Document(Parcel parcel) {
    // The parcel carries one Bundle written by toBundle, so the parcel and bundle forms stay in
    // step only while toBundle and fromBundleWithoutNotify use the same keys.
    this(parcel.readBundle());
  }

  /**
   * generates a new Document object for use in other activities
   * @param data Bundle generated from Document.toBundle
   */
  public Document(Bundle data) {
    // Fields are filled only through the Item constructor, which is expected to call
    // fromBundleWithoutNotify; loaded XML (mData, mSetting, mSearchPages) and listeners are never
    // part of the bundle and start empty.
    super(data);
  }

  // === geter / seter === //

  public boolean isDownloaded() {
    return mDownloaded;
  }

  public String getPurchaseId() {
    return mPurchaseId;
  }

  public String getPurchaseIdServer() {
    return mPurchaseIdServer;
  }

  public String getPassword() {
    return mPassword;
  }

  public Date getDate() {
    return mDate;
  }

  public String getWebPath() {
    return mWebPath;
  }

  public String getSdPath() {
    return mSdPath;
  }

  public int getVersionClient() {
    return mVersionClient;
  }

  public int getVersionServer() {
    return mVersionServer;
  }

  public boolean isServerDeleted() {
    return mServerDeleted;
  }

  public String getAccessLevel() {
    return mAccessLevel;
  }

  public String getEntityName() {
    return mEntityName;
  }

  public int getAccessWay() {
    return mAccessWay;
  }

  public String getPreviewUrl() {
    return mPreviewUrl;
  }

  public String getPrice() {
    return mPrice;
  }

  public String getZipUrl() {
    return mZipUrl;
  }

  public String getTags() {
    return mTags;
  }

  public String getTocItems() {
    return mToc;
  }

  // === other === //

  @Override
  public Bundle toBundle() {
    final Bundle bundle = super.toBundle();
    bundle.putBoolean("downloaded", this.mDownloaded);
    bundle.putString("purchase_id", this.mPurchaseId);
    bundle.putString("purchase_id_server", this.mPurchaseIdServer);
    bundle.putString("password", this.mPassword);
    // A null date is stored as 0, so after a round trip it comes back as the epoch date rather
    // than null.
    bundle.putLong("lastupdate", this.mDate == null ? 0 : this.mDate.getTime());
    bundle.putInt("filesize", this.mFileSize);
    bundle.putString("sd_url", this.mSdPath);
    bundle.putString("web", this.mWebPath);
    bundle.putInt("version_client", this.mVersionClient);
    bundle.putInt("version_server", this.mVersionServer);
    bundle.putBoolean("server_deleted", this.mServerDeleted);
    // forceOnline is not a database column; it survives only through the bundle, and a Document
    // built from a cursor always starts with it false.
    bundle.putBoolean("forceOnline", this.mForceOnline);
    bundle.putString("access_level", this.mAccessLevel);
    bundle.putString("entity_name", this.mEntityName);
    bundle.putInt("access_way", this.mAccessWay);
    bundle.putString("preview_url", this.mPreviewUrl);
    bundle.putString("price", this.mPrice);
    bundle.putString("zip", this.mZipUrl);
    bundle.putString("tags", this.mTags);
    bundle.putString("tocItems", this.mToc);
    bundle.putLong("downloaded_date", (mDownloadedDate == null) ? 0 : mDownloadedDate.getTime());
    return bundle;
  }

  @Override
  public void fromBundleWithoutNotify(Bundle bundle) {
    super.fromBundleWithoutNotify(bundle);
    this.mDownloaded = bundle.getBoolean("downloaded");
    this.mPurchaseId = bundle.getString("purchase_id");
    this.mPurchaseIdServer = bundle.getString("purchase_id_server");
    this.mPassword = bundle.getString("password");
    this.mDate = new Date(bundle.getLong("lastupdate"));
    this.mFileSize = bundle.getInt("filesize");
    this.mSdPath = bundle.getString("sd_url");
    this.mWebPath = bundle.getString("web");
    this.mVersionClient = bundle.getInt("version_client");
    this.mVersionServer = bundle.getInt("version_server");
    this.mServerDeleted = bundle.getBoolean("server_deleted");
    this.mForceOnline = bundle.getBoolean("forceOnline");
    this.mAccessLevel = bundle.getString("access_level");
    this.mEntityName = bundle.getString("entity_name");
    this.mAccessWay = bundle.getInt("access_way");
    this.mPreviewUrl = bundle.getString("preview_url");
    this.mPrice = bundle.getString("price");
    this.mZipUrl = bundle.getString("zip");
    this.mTags = bundle.getString("tags");
    this.mToc = bundle.getString("tocItems");
    this.mDownloadedDate = new Date(bundle.getLong("downloaded_date"));
  }

  @Override
  @Deprecated
  public synchronized boolean onNewMapping(final long documentId, final int version,
          XmlProvider provider) {
    boolean isDataForThis = false;
    // The mapping is accepted only when both id and version match, so a document whose forceOnline
    // or downloaded state changed after the load was queued ignores the result.
    if (mId == documentId && getSelectedVersion() == version) {
      isDataForThis = true;
      mData = provider.data;
      mSetting = provider.setting;
      mSearchPages = provider.searchPages;
      // TODO add warning if xml was not found
      if (mOnLoadCompleteListeners != null) {
        // Listeners are iterated from the end so that one removing itself from inside
        // onLoadComplete does not skip the next entry.
        for (int i = mOnLoadCompleteListeners.size() - 1; i >= 0; i--) {
          OnLoadCompleteListener c = mOnLoadCompleteListeners.get(i);
          if (c != null) {
            c.onLoadComplete(this);
          }
        }
      }
    }
    return isDataForThis;
  }

  @Deprecated
  @Override
  public synchronized void onRemoveMapping(long documentId, int version) {
  }

  // === Functions to load/initial Session specifics === //

  /**
   * initial functions used by Model
   */
  public synchronized void loadXml(Context context) {
    // The version depends on mForceOnline and mDownloaded, so setForceOnline must come before
    // loadXml or the wrong version is looked up and loaded.
    final int version = getSelectedVersion(); // uses this.mForceOnline

    // is xml already in memory?
    XmlLoadingQueue xmlLoadingQueue = XmlLoadingQueue.getInstance();
    XmlProvider provider = xmlLoadingQueue.getXmlProvider(mId, version);
    if (provider != null) {
      mData = provider.data;
      mSetting = provider.setting;
      mSearchPages = provider.searchPages;
      // TODO add warning if xml was not found
      if (mOnLoadCompleteListeners != null) {
        for (int i = mOnLoadCompleteListeners.size() - 1; i >= 0; i--) {
          OnLoadCompleteListener c = mOnLoadCompleteListeners.get(i);
          if (c != null) {
            c.onLoadComplete(this);
          }
        }
      }
    } else { // load it load it =)
      // This registers as a queue listener before queuing the task so that a result arriving
      // quickly is not missed; onNewMapping then fills the XML fields.
      xmlLoadingQueue.addListener(this);
      XmlLoadingQueue.add(
              context,
              new XmlLoadingTask(context, this.getBaseUri(context), this.mId, this
                      .getSelectedVersion(), CryptUtils.getDocumentPassBytes(context,
                      this)));
    }
  }

  /** listener to wait until document load was finished */
  public interface OnLoadCompleteListener {

    /** document load was finished */
    public void onLoadComplete(Document completeDoc);

  }

  @Override
  public boolean equals(Object object) {
    // Equality and the hash use only mId, so two Documents with the same id but different versions
    // or states count as the same in sets and list lookups.
    return object instanceof Document && ((Document) object).mId == mId;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new long[] { mId });
  }

  // === Scope to current used values === //

  /**
   * @param page index of the page in the range 0..getPageCount()-1
   * @return A Document page object or null if the page is not available
   */
  public DocumentPage getPage(int page) {
    // The search page is optional and may be null even when the page itself exists; a negative
    // page index is not guarded here.
    SearchPage searchPage = (mSearchPages != null && mSearchPages.mSearchPage != null
            && mSearchPages.mSearchPage.size() > page ? mSearchPages.mSearchPage.get(page) : null);
    return mData != null && page < getPageCount() ? new DocumentPage(mData.getPage(page),
            searchPage) : null;
  }

  /** @return how many page does this document consist of */
  public int getPageCount() {
    return mData != null ? mData.size() : 0;
  }

  /** @return is pdf-merge enabled */
  public boolean isPdfMergeEnabled() {
    return (mSetting != null && mSetting.isMergeEnabled());
  }

  /** @return catalog id which will open this Document in SearchEngines */
  public String getCatalogId() {
    return mData != null ? mData.getCatalogId() : null;
  }

  /**
   * @return id of the version which will open this Document in SearchEngines or
   *         null if this Document is not mapped!
   */
  public String getReleaseId() {
    return mData != null ? mData.getReleaseId() : null;
  }

  /**
   * @return is analytic enabled
   */
  public boolean isTrackingEnabled() {
    return (mData != null && mData.isTrackingEnabled());
  }

  /**
   * @param context
   * @return full path to the document directory inside the external files directory
   *         or null if no sd path is set
   */
  public String getSdUri(Context context) {
    // The stored sd path is appended directly to the external files directory, so it is expected
    // to start with a separator.
    return !TextUtils.isEmpty(mSdPath) ? context.getExternalFilesDir("") + mSdPath : null;
  }

  /**
   * if document is downloaded and online view is not forced<br>
   * sd_uri is returned, otherwise the web_uri
   * @param context
   * @return full path to this documents (sd-)directory or its web URI
   */
  public String getBaseUri(Context context) {
    return !mForceOnline && mDownloaded ? getSdUri(context) : mWebPath;
  }

  /**
   * @return depended on this.isDownloaded()
   */
  public int getSelectedVersion() {
    // The local client version is used only for a downloaded document read offline; in every other
    // case the server version is used.
    return !mForceOnline && mDownloaded ? mVersionClient : mVersionServer;
  }

  public String getFullPdfUri() {
    return mData != null ? mData.getFullPdfUri() : null;
  }

  /** @return page number to open TOC as default (0..gePageCount()-1) */
  public int getTocIndex() {
    return mSetting != null ? mSetting.getTableOfContents() : 0;
  }

  /**
   * @return This is the pdf-access key generated and assigned in the pdf <br>
   *         an string as merge with md5 with the access_code provided by the user is using to en-<br>
   *         crypt the pdf file.
   */
  public String getPdfAccessKey() {
    return mData != null ? mData.getPdfAccessKey() : null;
  }

  public Date getDownloadedDate() {
    return mDownloadedDate;
  }

  /**
   * add listener to wait until document load
   * @param c
   */
  public synchronized void addOnLoadCompleteListener(Context context, OnLoadCompleteListener c) {
    if (c != null) {
      if (mOnLoadCompleteListeners == null) {
        mOnLoadCompleteListeners = new ArrayList<OnLoadCompleteListener>();
      }
      if (!mOnLoadCompleteListeners.contains(c)) {
        mOnLoadCompleteListeners.add(c);
      }
      // A listener added after the XML is already present is called at once, not left waiting for
      // a later load.
      if (mData != null) {
        c.onLoadComplete(this);
      }
      // An empty page list counts as not loaded, so the XML is loaded again even though listeners
      // may already have been called above.
      if (mData == null || mData.size() <= 0) {
        XmlLoadingQueue.getInstance().addListener(this);
        XmlLoadingTask task = new XmlLoadingTask(context, this.getBaseUri(context),
                this.mId, this.getSelectedVersion(), CryptUtils.getDocumentPassBytes(
                        context, this));
        // Unlike loadXml, this runs the task directly rather than through the queue and does not
        // check the queue's in-memory cache first.
        task.execute(null);
      }
    }
  }

  /**
   * @param c
   */
  public void removeOnLoadCompleteListener(OnLoadCompleteListener c) {
    if (mOnLoadCompleteListeners != null) {
      mOnLoadCompleteListeners.remove(c);
    }
  }

  /**
   * sets whether the document is read online even if it is downloaded
   * @param forceOnline
   */
  public void setForceOnline(boolean forceOnline) {
    if (mForceOnline != forceOnline) {
      mForceOnline = forceOnline;
      // TODO re-init Item?
    }
  }

  /**
   * loads a single page if online view is selected
   * @param context
   * @param page index of the page
   * @param listener listener gets call if loading is finished
   * @throws UnsupportedOperationException if viewMode is set to download
   */
  public void loadPage(Context context, int page, FileRequest.Listener listener, Object requester)
          throws UnsupportedOperationException {
    // TODO use DocumentPage
    if (mData != null) {
      // Single-page requests are only for online viewing; a downloaded document read offline has
      // no per-page files at its base URI.
      if (mDownloaded && !mForceOnline) {
        throw new UnsupportedOperationException("unfortunately " +
                "single pages are not available for downloaded documents");
      } // TODO handle this case
      Thread request = new Thread(new FileRequest(getBaseUri(context) + "/"
              + mData.getPage(page).single_page, listener,
              CryptUtils.getDocumentPassBytes(context, this), requester),
              "Document.loadPage" + page);
      request.start();
    }
  }

  /** @see loadPage */
  public void loadComplete(Context context, FileRequest.Listener listener, Object requester) {
    if (mData != null) {
      Thread request = new Thread(new FileRequest(getBaseUri(context) + "/"
              + mData.getFullPdfUri(), listener, CryptUtils.getDocumentPassBytes(context,
              this), requester), "Document.loadComplete");
      request.start();
    }
  }

  public int getWidth() {
    // Size comes from the first page's original dimensions cast to int, e.g. 595.8 becomes 595; if
    // no pages are loaded it returns 0.
    return mData != null && mData.size() > 0 ? (int) mData.getPage(0).org_width : 0;
  }

  public int getHeight() {
    return mData != null && mData.size() > 0 ? (int) mData.getPage(0).org_height : 0;
  }

  /**
   * @param id id of the page
   * @return page number of the page requested by id or -1 on error
   */
  public int findPageNumberForId(long id) {
    if (mData != null) {
      for (int i = 0; i < mData.size(); i++) {
        Page p = mData.getPage(i);
        if (id == p.id) {
          return i;
        }
      }
    }
    return -1;
  }

  /** all existing tabs sorted by their pages */
  public ArrayList<Tab> getTabs() {
    ArrayList<Tab> tabs = new ArrayList<Tab>();
    if (mData != null) {
      for (Page page : mData.getPages()) {
        if (page.tab != null) {
          // This writes the page id into the shared Tab object of the loaded XML, so the tabs
          // returned are not copies.
          page.tab.pageId = page.id;
          tabs.add(page.tab);
        }
      }
    }
    return tabs;
  }

  public void getFileSize(Context applicationContext, String androidId,
          DocumentFileSizeTask.OnFileSizeListener listener) {
    // A cached size above zero answers synchronously on the calling thread; otherwise the listener
    // is called later from a background thread.
    if (mFileSize > 0) {
      listener.onFileSize(mFileSize);
    }
    else {
      ContentResolver resolver = applicationContext.getContentResolver();
      String authority = applicationContext.getPackageName() + ".documents";
      PurchaseWrapper purchase = new PurchaseWrapper(mPurchaseIdServer);
      DocumentFileSizeTask task = new DocumentFileSizeTask(mId, mZipUrl, resolver,
              authority, androidId, purchase, listener);
      Thread request = new Thread(task);
      request.start();
    }

  }

  public DocumentDownloadTask download(Context applicationContext, String androidId) {
    ContentResolver resolver = applicationContext.getContentResolver();
    String authority = applicationContext.getPackageName() + ".documents";
    PurchaseWrapper purchase = new PurchaseWrapper(mPurchaseIdServer);

    DocumentDownloadTask task = new DocumentDownloadTask(applicationContext, mId, mZipUrl,
        resolver, authority, androidId, purchase, mPurchaseIdServer, mVersionServer);
    Thread thread = new Thread(task);
    thread.start();

    // The task is registered after the thread has started, so getDownloadTask may return null for
    // a short moment even though the download is running.
    DocumentDownloadManager.add(mId, task);
    return task;
  }

  /**
   * @return returns the DocumentDownload for id from DocumentDownloadManager, null if no task was
   *         found
   */
  public DocumentDownloadTask getDownloadTask() {
    return DocumentDownloadManager.find(mId);
  }
}
