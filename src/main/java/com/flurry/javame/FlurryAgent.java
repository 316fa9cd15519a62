/*
 * Records usage sessions and named events for a MIDlet through one shared agent instance, stores
 * them in the device record store and uploads them over HTTP. init starts a session. A session
 * that begins more than the timeout after the last pause clears the counters and starts a
 * background thread. That thread loads saved state or creates a device id, then builds one report
 * holding device properties and every pending session report, and enqueues it as a POST.
 * pauseSession and endSession serialize the session into pendingReports and save the state record,
 * and static accessors let the response handler update the sent and pending lists.
 */
package com.flurry.javame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BluetoothAddress;
import unnamed.FlurryResponseHandler;
import unnamed.HttpQueue;
import unnamed.HttpRequest;
import unnamed.ErrorHandler;

/**
 * Runnable so that startSession can run the load-and-upload work on a new thread.
 */
public class FlurryAgent implements Runnable
{
  private static String reportUrl = "https://data.flurry.com/aar.do";
  /**
   * Used in place of a null parameter table; the code never modifies it.
   */
  private static final Hashtable emptyParameters = new Hashtable();
  /**
   * All static entry points delegate to this instance, and the private constructor keeps it the
   * only one.
   */
  private static final FlurryAgent instance = new FlurryAgent();
  /**
   * 300000 ms is five minutes: an init within this long after a pause resumes the previous session
   * instead of starting a new one.
   */
  private static long sessionTimeout = 300000L;
  /**
   * Milliseconds that run() sleeps before building the report; zero skips the sleep.
   */
  private static long reportDelay = 0L;
  private static boolean useBluetooth = true;
  private static boolean eventLoggingEnabled = true;
  private boolean sessionActive = false;
  /**
   * Volatile because the background thread sets it, while finishSession reads it outside any
   * synchronized block.
   */
  private volatile boolean initialized = false;
  private String apiKey;
  private String versionName;
  /**
   * Zero after endSession, so the next init sees now - 0 above the timeout and starts a fresh
   * session.
   */
  private long lastSessionEnd;
  private String deviceId;
  /**
   * Chooses between the long and the short property list in collectDeviceProperties; the response
   * handler sets it through setDeviceInfoSent.
   */
  private boolean deviceInfoSent;
  private long firstSessionStart;
  /**
   * Serialized session reports awaiting upload, oldest first; null until run() loads or creates
   * state.
   */
  private Vector pendingReports;
  /**
   * Holds exactly the reports written into the most recent upload body.
   */
  private Vector sentReports;
  private long sessionStart;
  /**
   * -1 while the session is open; closeSession stores the real length.
   */
  private long sessionLength;
  private String sessionOrigin;
  private int launchCount;
  /**
   * Maps an event name to a one-element int array, so a repeat can be counted in place without a
   * new put; at most 100 names.
   */
  private Hashtable eventCounts = new Hashtable();
  /**
   * Holds serialized event records, at most 100 of them and 5000 bytes in total.
   */
  private Vector eventNames = new Vector();
  /**
   * Becomes false once any event is left out of the detailed records.
   */
  private boolean eventsComplete = true;
  private int eventBytes = 0;
  /**
   * Each entry is an Object[] of a Long time and three strings, in the layout closeSession writes.
   */
  private Vector errorLog = new Vector();
  /**
   * True from closeSession until the next startSession, so that a resume can remove the report
   * written at the pause.
   */
  private boolean pauseReportWritten = false;

  private FlurryAgent()
  {
  }

  /**
   * Keeps the end time so that an init within the timeout resumes this session; any Throwable is
   * swallowed, so errors never reach the app.
   */
  public static void pauseSession()
  {
    try
    {
      instance.finishSession(true);
    }
    catch (Throwable throwable)
    {
    }
  }

  /**
   * Clears the end time, so the next init always starts a new session.
   */
  public static void endSession()
  {
    try
    {
      instance.finishSession(false);
    }
    catch (Throwable throwable)
    {
    }
  }

  public static void logEvent(String eventName)
  {
    logEvent(eventName, null);
  }

  /**
   * Errors are swallowed here as well, so logging can never throw into the caller.
   */
  public static void logEvent(String eventName, Hashtable parameters)
  {
    try
    {
      instance.recordEvent(eventName, parameters);
    }
    catch (Throwable throwable)
    {
    }
  }

  /**
   * Takes the instance lock used by the synchronized methods; a name set before init wins, because
   * startSession fills versionName only when it is null.
   */
  public static void setVersionName(String name)
  {
    synchronized (instance)
    {
      instance.versionName = name;
    }
  }

  /**
   * readDeviceId reads this flag without the lock.
   */
  public static void setUseBluetooth(boolean enabled)
  {
    synchronized (instance)
    {
      useBluetooth = enabled;
    }
  }

  /**
   * Null or empty names are ignored and long names are cut to 255 chars. A name is counted first,
   * then stored in detail while the limits allow. Example: eventBytes is 4990 and the new record
   * is 20 bytes, so 5010 > 5000 and the record is dropped, eventBytes is pinned at 5000 to block
   * later records, and eventsComplete goes false.
   */
  private synchronized void recordEvent(String eventName, Hashtable parameters)
  {
    String name;
    if ((name = truncate(eventName)).length() == 0)
      return;
    int[] count;
    if ((count = (int[])this.eventCounts.get(name)) == null)
    {
      // A 101st distinct name is not counted, but it can still be stored as a detailed record.
      if (this.eventCounts.size() < 100)
      {
        count = new int[1];
        count[0] = 1;
        this.eventCounts.put(name, count);
      }
    }
    else
    {
      count[0] += 1;
    }
    if ((eventLoggingEnabled) && (this.eventNames.size() < 100) && (this.eventBytes < 5000))
    {
      if (parameters == null)
        parameters = emptyParameters;
      // An event with more than ten parameters keeps only its count, and eventsComplete is left as
      // it was.
      if (parameters.size() <= 10)
      {
        byte[] data = serializeEvent(name, parameters);
        if (data.length + this.eventBytes <= 5000)
        {
          this.eventNames.addElement(data);
          this.eventBytes += data.length;
          return;
        }
        this.eventBytes = 5000;
        this.eventsComplete = false;
        return;
      }
    }
    else
    {
      this.eventsComplete = false;
    }
  }

  /**
   * Writes the name, a short parameter count, then each key and value as UTF strings. Truncating
   * to 255 chars keeps each string under writeUTF's 65535-byte limit, since even 255 three-byte
   * chars take only 765 bytes.
   */
  private static byte[] serializeEvent(String name, Hashtable parameters)
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = null;
    try
    {
      dataStream = new DataOutputStream(byteStream);
      dataStream.writeUTF(name);
      dataStream.writeShort(parameters.size());
      Enumeration keys = parameters.keys();
      while (keys.hasMoreElements())
      {
        String key;
        String value;
        try
        {
          key = (String)keys.nextElement();
          value = (String)parameters.get(key);
        }
        catch (ClassCastException e)
        {
          key = "";
          value = "";
        }
        dataStream.writeUTF(truncate(key));
        dataStream.writeUTF(truncate(value));
      }
      return byteStream.toByteArray();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (dataStream != null)
        try
        {
          dataStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
    }
    // Reached only after an IOException; recordEvent then stores a zero-length record.
    return new byte[0];
  }

  /**
   * Tries the phone properties in order and returns the first value of at least 8 chars with an
   * "IMEI" prefix. Next it tries a Bluetooth address, then the IMSI property. The last fallback is
   * "ID" plus the current time in hex, so a time of 255 gives "IDff".
   */
  private static String readDeviceId()
  {
    // The trailing comma is needed: split only yields the text before each comma.
    Enumeration propertyNames = split("IMEI,phone.imei,com.nokia.IMEI,com.nokia.mid.imei,com.sonyericsson.imei,com.motorola.IMEI,com.samsung.imei,com.siemens.imei,");
    while (propertyNames.hasMoreElements())
    {
      String property;
      if (((property = System.getProperty((String)propertyNames.nextElement())) != null) && (property.length() >= 8))
        return "IMEI" + property;
    }
    String address;
    if ((!useBluetooth && !classExists("javax.bluetooth.LocalDevice")) || ((address = BluetoothAddress.getAddress()) == null) || (address.length() < 8)
        || (address.equals("012345678900")))
    {
      String property;
      if (((property = System.getProperty("IMSI")) != null) && (property.length() >= 8))
        return "IMSI" + property;
      return "ID" + Long.toString(System.currentTimeMillis(), 16);
    }
    return "BT" + address;
  }

  /**
   * Adds a name and value pair only when the property is set and non-empty, which keeps the vector
   * length even.
   */
  private static void addProperty(Vector properties, String name)
  {
    String value;
    if (((value = System.getProperty(name)) != null) && (value.length() > 0))
    {
      properties.addElement(name);
      properties.addElement(value);
    }
  }

  /**
   * After the device info is acknowledged, only model and platform are sent. Before that, memory,
   * record store space, many system properties and a "true"/"false" presence flag for each
   * optional API class are sent, all as flat name and value pairs.
   */
  private Vector collectDeviceProperties()
  {
    Vector properties = new Vector();
    if (this.deviceInfoSent)
    {
      addProperty(properties, "device.model");
      addProperty(properties, "microedition.platform");
    }
    else
    {
      properties.addElement("runtime.total.memory");
      properties.addElement(Long.toString(Runtime.getRuntime().totalMemory()));
      properties.addElement("storage.available");
      properties.addElement(Integer.toString(getAvailableStorage()));
      StringBuffer names = new StringBuffer();
      names.append("audio.encodings,");
      names.append("bluetooth.api.version,");
      names.append("CellID,");
      names.append("CHAPI-Version,");
      names.append("com.nokia.mid.cellid,");
      names.append("com.nokia.mid.countrycode,");
      names.append("com.nokia.mid.networkid,");
      names.append("com.nokia.network.access,");
      names.append("com.sonyericsson.net.cellid,");
      names.append("com.sonyericsson.net.lac,");
      names.append("com.sonyericsson.net.mcc,");
      names.append("commports.maxbaudrate,");
      names.append("default.timezone,");
      names.append("device.model,");
      names.append("device.software.version,");
      names.append("fileconn.dir.memorycard,");
      names.append("fileconn.dir.memorycard.name,");
      names.append("fileconn.dir.photos,");
      names.append("fileconn.dir.photos.name,");
      names.append("fileconn.dir.private,");
      names.append("fileconn.dir.tones,");
      names.append("fileconn.dir.tones.name,");
      names.append("fileconn.dir.videos,");
      names.append("fileconn.dir.videos.name,");
      names.append("IMEI,");
      names.append("IMSI,");
      names.append("microedition.chapi.version,");
      names.append("microedition.commports,");
      names.append("microedition.configuration,");
      names.append("microedition.encoding,");
      names.append("microedition.global.version,");
      names.append("microedition.hostname,");
      names.append("microedition.io.file.FileConnection.version,");
      names.append("microedition.jtwi.version,");
      names.append("microedition.locale,");
      names.append("microedition.location.version,");
      names.append("microedition.m3g.version,");
      names.append("microedition.media.version,");
      names.append("microedition.pim.version,");
      names.append("microedition.platform,");
      names.append("microedition.profiles,");
      names.append("microedition.sip.version,");
      names.append("microedition.smartcardslots,");
      names.append("microedition.timezone,");
      names.append("MSISDN,");
      names.append("phone.cid,");
      names.append("streamable.contents,");
      names.append("supports.audio.capture,");
      names.append("supports.mixing,");
      names.append("supports.recording,");
      names.append("supports.video.capture,");
      names.append("video.encodings,");
      names.append("video.snapshot.encodings,");
      names.append("wireless.messaging.sms.smsc,");
      names.append("wireless.messaging.mms.mmsc,");
      Enumeration propertyNames = split(names.toString());
      while (propertyNames.hasMoreElements())
      {
        addProperty(properties, (String)propertyNames.nextElement());
      }
      names = new StringBuffer();
      names.append("javax.bluetooth.LocalDevice,");
      names.append("javax.microedition.content.ContentHandler,");
      names.append("javax.microedition.global.ResourceManager,");
      names.append("javax.microedition.io.SocketConnection,");
      names.append("javax.microedition.io.file.FileConnection,");
      names.append("javax.microedition.location.Location,");
      names.append("javax.microedition.media.control.VideoControl,");
      names.append("javax.microedition.media.control.RecordControl,");
      names.append("javax.microedition.payment.TransactionModule,");
      names.append("javax.microedition.pim.PIM,");
      names.append("javax.microedition.sip.SipConnection,");
      names.append("javax.microedition.sip.SipServerConnection,");
      names.append("javax.obex.Operation,");
      names.append("javax.wireless.messaging.MessageConnection,");
      names.append("javax.wireless.messaging.TextMessage,");
      names.append("javax.wireless.messaging.MultipartMessage,");
      Enumeration classNames = split(names.toString());
      while (classNames.hasMoreElements())
      {
        String className = (String)classNames.nextElement();
        properties.addElement(className);
        properties.addElement(classExists(className) ? "true" : "false");
      }
    }
    return properties;
  }

  /**
   * Only ClassNotFoundException is caught; other errors thrown while loading the class reach the
   * caller.
   */
  private static boolean classExists(String className)
  {
    try
    {
      Class.forName(className);
      return true;
    }
    catch (ClassNotFoundException e)
    {
    }
    return false;
  }

  /**
   * Writes a fixed header, the key, version, device id and both session start times, then the
   * property pairs. Each pending report follows as raw bytes with no length prefix, and
   * sentReports records exactly which reports went into this body.
   */
  private synchronized byte[] buildReport()
    throws IOException
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    dataStream.writeShort(5);
    dataStream.writeShort(5);
    dataStream.writeShort(8);
    dataStream.writeLong(System.currentTimeMillis());
    dataStream.writeUTF(this.apiKey);
    dataStream.writeUTF(this.versionName);
    dataStream.writeUTF(this.deviceId);
    dataStream.writeLong(this.firstSessionStart);
    dataStream.writeLong(this.sessionStart);
    Vector properties = collectDeviceProperties();
    // The vector holds names and values side by side, so half its size is the pair count.
    dataStream.writeShort(properties.size() / 2);
    Enumeration elements = properties.elements();
    while (elements.hasMoreElements())
    {
      dataStream.writeUTF((String)elements.nextElement());
    }
    int count = this.pendingReports.size();
    dataStream.writeShort(count);
    // Replaced on each build rather than appended to.
    this.sentReports = new Vector(count);
    Enumeration reports = this.pendingReports.elements();
    while (reports.hasMoreElements())
    {
      byte[] report = (byte[])reports.nextElement();
      dataStream.write(report);
      this.sentReports.addElement(report);
    }
    return byteStream.toByteArray();
  }

  /**
   * Writes the marker, format version, key, device id, the acknowledged flag and the first start,
   * then length-prefixed reports and a zero length. Example: at 16000 bytes written, a 400-byte
   * report needs 16402 > 16384, so it and every older report are left out.
   */
  private synchronized byte[] serializeState()
    throws IOException
  {
    ByteArrayOutputStream byteStream;
    DataOutputStream dataStream = new DataOutputStream(byteStream = new ByteArrayOutputStream(16384));
    // Marks the record as agent state
    dataStream.writeShort(46586);
    // loadState accepts format version 2 or higher.
    dataStream.writeShort(2);
    dataStream.writeUTF(this.apiKey);
    dataStream.writeUTF(this.deviceId);
    dataStream.writeBoolean(this.deviceInfoSent);
    dataStream.writeLong(this.firstSessionStart);
    // Newest reports first, as many as fit into the record
    for (int i = this.pendingReports.size() - 1; i >= 0; --i)
    {
      byte[] report = (byte[])this.pendingReports.elementAt(i);
      if (report.length + byteStream.size() + 2 > 16384)
        break;
      dataStream.writeShort(report.length);
      dataStream.write(report);
    }
    dataStream.writeShort(0);
    return byteStream.toByteArray();
  }

  /**
   * The state is padded to a fixed 16384 bytes, and the store is opened with create set. A new
   * store receives its first record, which has id 1 under MIDP, and later saves overwrite record
   * 1.
   */
  private void saveState()
    throws IOException, RecordStoreException
  {
    byte[] state = serializeState();
    byte[] record = new byte[16384];
    System.arraycopy(state, 0, record, 0, state.length);
    RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", true);
    if (store.getNumRecords() == 0)
      store.addRecord(record, 0, 16384);
    else
      store.setRecord(1, record, 0, 16384);
    store.closeRecordStore();
  }

  /**
   * Opens the store, creating it if needed, only to read the free space; any store failure gives
   * 0.
   */
  private static int getAvailableStorage()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", true);
      int available = store.getSizeAvailable();
      store.closeRecordStore();
      return available;
    }
    catch (RecordStoreException e)
    {
    }
    return 0;
  }

  /**
   * Serializes the closed session as version, start, length, origin, a flag, the name counts, the
   * detailed records, the completeness flag, launchCount and the error entries. The result is
   * appended to pendingReports.
   */
  private synchronized void closeSession()
    throws IOException
  {
    this.sessionLength = (System.currentTimeMillis() - this.sessionStart);
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    dataStream.writeUTF(this.versionName);
    dataStream.writeLong(this.sessionStart);
    dataStream.writeLong(this.sessionLength);
    dataStream.writeUTF(this.sessionOrigin);
    dataStream.writeBoolean(false);
    dataStream.writeShort(this.eventCounts.size());
    Enumeration elements = this.eventCounts.keys();
    while (elements.hasMoreElements())
    {
      String name = (String)elements.nextElement();
      int[] count = (int[])this.eventCounts.get(name);
      dataStream.writeUTF(name);
      dataStream.writeInt(count[0]);
    }
    dataStream.writeShort(this.eventNames.size());
    elements = this.eventNames.elements();
    // Each record already carries its own name and parameter count, so the records are written
    // back to back after their count.
    while (elements.hasMoreElements())
      dataStream.write((byte[])elements.nextElement());
    dataStream.writeBoolean(this.eventsComplete);
    dataStream.writeInt(this.launchCount);
    dataStream.writeShort(this.errorLog.size());
    elements = this.errorLog.elements();
    while (elements.hasMoreElements())
    {
      Object[] entry = (Object[])elements.nextElement();
      dataStream.writeLong(((Long)entry[0]).longValue());
      dataStream.writeUTF((String)entry[1]);
      dataStream.writeUTF((String)entry[2]);
      dataStream.writeUTF((String)entry[3]);
    }
    // It goes last, which is the element that the resume path in startSession removes.
    this.pendingReports.addElement(byteStream.toByteArray());
    this.pauseReportWritten = true;
  }

  /**
   * The active flag is flipped under the lock, so when two threads pause or end at once only one
   * closes the session. No report is made before initialization, because pendingReports may still
   * be null.
   */
  private void finishSession(boolean keepEndTime)
    throws IOException, RecordStoreException
  {
    int ended = 0;
    synchronized (this)
    {
      if (this.sessionActive)
      {
        ended = 1;
        this.sessionActive = false;
        // Example: a pause at time T followed by init at T+200000 gives 200000 ≤ 300000, so the
        // session resumes.
        this.lastSessionEnd = (keepEndTime ? System.currentTimeMillis() : 0L);
      }
    }
    if ((ended != 0) && (this.initialized))
    {
      closeSession();
      saveState();
    }
  }

  /**
   * Only text ending in a comma becomes an item: "a,b," gives a and b, "a,b" gives only a, and ""
   * gives nothing.
   */
  private static Enumeration split(String list)
  {
    Vector parts = new Vector();
    int index;
    for (int start = 0; (index = list.indexOf(',', start)) >= 0; start = index + 1)
    {
      parts.addElement(list.substring(start, index));
    }
    return parts.elements();
  }

  /**
   * Null becomes "", and text longer than 255 chars is cut to its first 255.
   */
  private static String truncate(String text)
  {
    if (text == null)
      return "";
    if (text.length() <= 255)
      return text;
    return text.substring(0, 255);
  }

  public static void init(MIDlet midlet, String key)
  {
    if ((midlet == null) || (key == null) || (key.length() == 0))
      throw new IllegalArgumentException("MIDlet and api key are required");
    instance.startSession(midlet, key);
  }

  /**
   * An app property can replace reportUrl. The version comes from MIDlet-Version unless one is
   * already set, with "Unknown" if both are missing. A new session resets all per-session data and
   * starts an upload thread; a resumed one keeps its data and starts none.
   */
  private synchronized void startSession(MIDlet midlet, String key)
  {
    String url = midlet.getAppProperty("Flurry-Report-URL");
    if (url != null)
      reportUrl = url;
    String version = midlet.getAppProperty("MIDlet-Version");
    if (this.versionName == null)
      this.versionName = version == null ? "Unknown" : version;
    this.apiKey = key;
    long now = System.currentTimeMillis();
    this.sessionActive = true;
    // lastSessionEnd starts at 0, so the first init after launch always opens a new session.
    if (now - this.lastSessionEnd > sessionTimeout)
    {
      this.sessionStart = now;
      this.sessionLength = -1L;
      this.sessionOrigin = "";
      this.eventCounts.clear();
      this.eventNames.removeAllElements();
      this.eventsComplete = true;
      this.eventBytes = 0;
      this.launchCount = 0;
      this.errorLog.removeAllElements();
      new Thread(this).start();
    }
    else
    {
      // Resumed session: drop the report written when it was paused
      if (this.pauseReportWritten)
        this.pendingReports.removeElementAt(this.pendingReports.size() - 1);
    }
    // Cleared on both paths, because a new session has not written a report yet.
    this.pauseReportWritten = false;
  }

  /**
   * On the first run it reads record 1. A wrong marker deletes the whole store, and any failure is
   * swallowed, falling back to fresh state. After the optional delay it uploads every pending
   * report.
   */
  public void run()
  {
    try
    {
      if (!this.initialized)
      {
        try
        {
          byte[] record = null;
          RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", true);
          if (store.getNumRecords() > 0)
            record = store.getRecord(1);
          store.closeRecordStore();
          if (record != null)
          {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(record));
            // writeShort stores the low 16 bits and 46586 is below 65536, so readUnsignedShort
            // returns the same value.
            if (dataStream.readUnsignedShort() == 46586)
              loadState(dataStream);
            else
              RecordStore.deleteRecordStore("flurry.sdk.agent");
          }
        }
        catch (Throwable throwable)
        {
        }
        // Still false when nothing was saved or when the saved key or version did not match, so
        // new state replaces it and the next save overwrites the old record.
        if (!this.initialized)
        {
          synchronized (this)
          {
            this.deviceInfoSent = false;
            // The first session start becomes this session's start.
            this.firstSessionStart = this.sessionStart;
            this.deviceId = readDeviceId();
            this.pendingReports = new Vector();
            this.initialized = true;
          }
        }
      }
      if (reportDelay > 0L)
        Thread.sleep(reportDelay);
      sendReport(buildReport());
    }
    catch (Throwable throwable)
    {
      // The error is logged and this thread ends, with no retry.
      ErrorHandler.logThrowable(throwable, "FlurryAgent.run()");
    }
  }

  /**
   * Posts the report as an octet-stream body with an explicit length, and a handler bound to this
   * agent gets the response. It always returns true at once, because the request is only queued.
   */
  private boolean sendReport(byte[] report)
  {
    HttpRequest request;
    (request = new HttpRequest()).setUrl(reportUrl);
    request.setMethod("POST");
    request.setHeader("Content-Type", "application/octet-stream");
    request.setHeader("Content-Length", Integer.toString(report.length));
    request.setHeader("Connection", "close");
    request.setBody(report);
    request.setCallback(new FlurryResponseHandler(this));
    HttpQueue.getInstance().enqueue(request);
    return true;
  }

  /**
   * Loads only state of version 2 or higher saved with the same key. Reports are read until a zero
   * length, and each is inserted at the front, which turns the saved newest-first order C,B,A back
   * into A,B,C.
   */
  private synchronized void loadState(DataInputStream dataStream)
    throws IOException
  {
    if (dataStream.readUnsignedShort() >= 2)
    {
      if (dataStream.readUTF().equals(this.apiKey))
      {
        this.deviceId = dataStream.readUTF();
        this.deviceInfoSent = dataStream.readBoolean();
        this.firstSessionStart = dataStream.readLong();
        int length;
        for (this.pendingReports = new Vector(); (length = dataStream.readUnsignedShort()) != 0; )
        {
          byte[] report = new byte[length];
          dataStream.readFully(report);
          this.pendingReports.insertElementAt(report, 0);
        }
        this.initialized = true;
      }
    }
  }

  // Accessors used by the response handler
  public static boolean setDeviceInfoSent(FlurryAgent agent, boolean sent)
  {
    // Returns the value it stored.
    agent.deviceInfoSent = sent;
    return sent;
  }

  public static Vector getSentReports(FlurryAgent agent)
  {
    // Returns the live vector, so the caller shares it without the agent's lock.
    return agent.sentReports;
  }

  public static Vector getPendingReports(FlurryAgent agent)
  {
    // Also the live vector; changes made by the caller are what the next save and upload will see.
    return agent.pendingReports;
  }

  public static void saveState(FlurryAgent agent)
    throws IOException, RecordStoreException
  {
    // Not synchronized itself, but serializeState takes the agent's lock.
    agent.saveState();
  }

  public static Vector setSentReports(FlurryAgent agent, Vector reports)
  {
    // Replaces the snapshot that the next buildReport would overwrite anyway.
    agent.sentReports = reports;
    return reports;
  }
}
