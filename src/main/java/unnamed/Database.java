/*
 * Persists client state in MIDP record stores. Each save method serialises values with a
 * DataOutputStream into a byte array and adds it as a record, and the matching load method reads
 * the fields back with a DataInputStream in exactly the same order. Most single-value data is
 * replaced by emptying its store with clearRecordStore before one record is added. Message
 * folders, templates and phone entries keep one record per item, addressed by its RMS record id.
 * Errors are mostly swallowed and turned into false or null, and a full store is also reported to
 * the user through showStorageFullError.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All members are static. The splash fields are shared state that the splash save and load methods
 * fill in and read, and most methods are synchronized on the class so two threads do not open and
 * rewrite one store at the same time.
 */
public class Database {

    /**
     * Filled by loadSplashImage from the stored pixel data. It stays unchanged when the stored
     * record has no usable pixel block.
     */
    public static Image splashImage = null;
    /**
     * Source for saveSplashMessage, which stores nothing and returns false while this is null.
     * loadSplashMessage overwrites it with the stored text.
     */
    public static String splashMessage = null;
    /**
     * Both are System.currentTimeMillis values. The save methods set them at the moment of saving
     * and write them at the front of their records, and the load methods restore them from there.
     */
    public static long splashImageTime = 0, splashMessageTime = 0;

    /**
     * Replaces the single account record. The fields are written as username, password, remember
     * flag, account type and server, which is the order loadAccount reads. A null username,
     * password or server makes writeUTF throw, and that lands in the generic catch and yields
     * false.
     */
    public static synchronized boolean saveAccount(Account account) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        boolean result = true;

        try {
            // Emptying the store first makes the addRecord below the only record, so loadAccount's
            // first enumerated record is always this one.
            clearRecordStore("N_Accnt");

            rstore = RecordStore.openRecordStore("N_Accnt", true);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(account.getUsername());
            dos.writeUTF(account.getPassword());
            dos.writeBoolean(account.isRememberPassword());
            dos.writeInt(account.getAccountType());
            dos.writeUTF(account.getServer());

            // Pushes anything the data stream holds into baos before its bytes are taken.
            dos.flush();

            data = baos.toByteArray();
            rstore.addRecord(data, 0, data.length);

        } catch (RecordStoreFullException rsfe) {
            // RecordStoreFullException is caught before the general Exception because it is a
            // subclass; with the order reversed this handler would be unreachable and the code
            // would not compile.
            showStorageFullError("Account");
            result = false;
        } catch (Exception ioe) {
            result = false;
        } finally {

            // Each close sits in its own try, so a failure closing a stream cannot skip closing
            // the record store.
            try {
                if (dos != null) {
                    dos.close();
                }
                dos = null;
            } catch (Exception e) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
                baos = null;
            } catch (Exception e) {
            }
            // RMS counts opens per store, and a store is only really closed once every open has
            // been matched by a close. Each method therefore closes exactly what it opened.
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            // Nulling locals here only drops references for the garbage collector. It has no
            // effect on the stored data.
            rstore = null;
            data = null;
        }

        return result;
    }

    /**
     * Reads the first account record and returns it as an Account, or null when the store does not
     * exist or the read fails before the Account is created. A failure after creation still
     * returns the partly filled Account, because the exception is swallowed and account keeps its
     * value.
     */
    public static synchronized Account loadAccount() {
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        Account account = null;

        // Opening with create false makes a missing store throw RecordStoreNotFoundException,
        // which ends in the empty handler and a null result.
        try {
            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("N_Accnt", false);

            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            byte[] data = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
                // Only the first record is read, since saveAccount leaves exactly one record in
                // the store.
                if (recordEnum.hasNextElement()) {

                    // Get the next buffer of data from the record store and
                    // convert it to a DataInputStream object.
                    data = recordEnum.nextRecord();
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    account = new Account();

                    // Reads happen in saveAccount's write order; swapping two reads would mix
                    // values up without any error, because readUTF accepts any length-prefixed
                    // bytes.
                    account.setUsername(dis.readUTF());
                    account.setPassword(dis.readUTF());
                    account.setRememberPassword(dis.readBoolean());

                    // Read in its own try, so a record that ends after the remember flag still
                    // yields an Account. The type setter is then simply not called.
                    try {
                        account.setAccountType(dis.readInt());
                    } catch (Exception e) {
                    }

                    // Same tolerance as the account type: a record without a trailing server
                    // string still loads.
                    try {
                        account.setServer(dis.readUTF());
                    } catch (Exception e) {
                    }

                    data = null;
                }

                // Destroy the enumeration, we're done with it.
            } finally {
                dis.close();
                bais.close();
                recordEnum.destroy();

                data = null;
                bais = null;
                dis = null;
                recordEnum = null;
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Nothing stored yet.
        } catch (Exception ex) {
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
            rstore = null;
        }

        return account;
    }

    /**
     * Returns the stored version string. It returns "none" when the store is missing, holds no
     * record or cannot be read, because version only changes after a successful readUTF.
     */
    public static synchronized String loadVersion() {
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        String version = "none";

        try {
            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NVersion", false);

            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            byte[] data = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
                // A single record is expected, as written by saveVersion after clearing the store.
                if (recordEnum.hasNextElement()) {

                    // Get the next buffer of data from the record store and
                    // convert it to a DataInputStream object.
                    data = recordEnum.nextRecord();
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    version = new String();
                    version = dis.readUTF();

                    data = null;
                }
                // Destroy the enumeration, we're done with it.
            } finally {
                dis.close();
                bais.close();
                recordEnum.destroy();

                data = null;
                bais = null;
                dis = null;
                recordEnum = null;
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Nothing stored yet.
        } catch (Exception ex) {
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
            rstore = null;
        }

        return version;
    }

    /**
     * Replaces the version store with one record holding the string, in the form loadVersion
     * reads. A null version makes writeUTF throw, so the result is false and the store is left
     * empty.
     */
    public static synchronized boolean saveVersion(String version) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        boolean result = true;

        try {
            // Clearing before adding keeps the store at one record, so loadVersion's first record
            // is the latest version.
            clearRecordStore("NVersion");

            rstore = RecordStore.openRecordStore("NVersion", true);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(version);
            dos.flush();

            data = baos.toByteArray();
            rstore.addRecord(data, 0, data.length);

        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Version");
            result = false;
        } catch (Exception ioe) {
            result = false;
        } finally {

            try {
                if (dos != null) {
                    dos.close();
                }
                dos = null;
            } catch (Exception e) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
                baos = null;
            } catch (Exception e) {
            }
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
            data = null;
        }

        return result;
    }

    /**
     * Builds the list of Message headers for one folder, sorted by record id with the highest
     * first. Hidden messages are left out unless select is true, and message bodies are skipped so
     * the list stays small. The result is null when the store is missing or empty, or when any
     * record fails to parse, and a Vector otherwise.
     */
    public static synchronized Vector loadMessages(int folderId, boolean select) {
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        Vector messages = null;

        try {
            byte[] data = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            // Open the record store of this folder.
            rstore = openStore(folderId, false);
            // An empty store returns null rather than an empty Vector, so callers such as
            // countUnread and writeNewMessage treat "no records" and "no store" the same way.
            if (rstore.getNumRecords() <= 0) {
                try {
                    rstore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
                return null;
            }

            try {
                // Enumerate the records.
                recordEnum = rstore.enumerateRecords(null, null, false);
                messages = new Vector();

                try {
                    // One buffer is shared by all records. The streams wrap this array directly,
                    // so once getRecord copies a record into it, the reset below rewinds the
                    // stream to offset 0 and the new bytes are read.
                    data = new byte[50];
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    // If/while there are records, process them!
                    while (recordEnum.hasNextElement()) {
                        // Using the record id (not nextRecord) lets the same id become the Message
                        // id, which getMessageText, updateMessageFlags and deleteMessage use
                        // later.
                        int id = recordEnum.nextRecordId();
                        int size = rstore.getRecordSize(id);
                        // A record larger than the buffer gets a new array with 10 spare bytes and
                        // fresh streams, because the old streams still point at the old array.
                        // Example: a 120-byte record replaces the 50-byte buffer with 130 bytes,
                        // and every smaller record after it reuses those 130 bytes.
                        if (size > data.length) {
                            data = new byte[size + 10];
                            for (int k = 0; k < size + 10; k++) {
                                data[k] = 0;
                            }

                            bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                        }

                        // Get the next buffer of data from the record store and
                        // convert it to a DataInputStream object.
                        rstore.getRecord(id, data, 0);
                        // ByteArrayInputStream.reset returns to the mark, which is offset 0 here
                        // because no mark is ever set.
                        dis.reset();

                        // These defaults are what the finally block uses for any field not
                        // reached. The length passed to Message is always 1 here.
                        String from = "", to = "", date = "", subject = "", filePath = "";
                        long sendTime = 0;
                        boolean read = true, hidden = false;
                        int length = 1;

                        // There is no catch at this level. If a read fails, the finally still
                        // builds and inserts a Message, but the exception then leaves the loop and
                        // the outer handler returns null, so one unreadable record makes the whole
                        // folder load return null.
                        try {
                            from = dis.readUTF();
                            to = dis.readUTF();
                            date = dis.readUTF();
                            subject = dis.readUTF();
                            read = dis.readBoolean();
                            // The body is read only to move the stream past it; getMessageText
                            // reads it on demand using the same field order.
                            dis.readUTF(); // content, loaded on demand by getMessageText

                            // Folders 6 and 7 carry a file path and a send time between the body
                            // and the hidden flag. writeNewMessage and updateRecordAt use the same
                            // switch so that the offsets agree in all three.
                            switch (folderId) {
                                case 6:
                                case 7:
                                    filePath = dis.readUTF();
                                    sendTime = dis.readLong();
                                    break;
                                default:
                                    break;
                            }

                            hidden = dis.readBoolean();
                        } finally {
                            Message m = new Message(id, from, to, date, subject, read, length);

                            switch (folderId) {
                                case 6:
                                case 7:
                                    m.filePath = filePath;
                                    m.sendTime = sendTime;
                                    break;
                                default:
                                    break;
                            }

                            m.folder = folderId;
                            m.hidden = hidden;

                            // Insertion keeps the list sorted by descending id. Example: with ids
                            // [9, 5, 2], a new id 6 first beats 5 at j = 1 and is inserted there,
                            // giving [9, 6, 5, 2]. An id 1 beats none and is appended at the end.
                            if (!m.hidden || select) {
                                // The messages are kept ordered by record id,
                                // highest first
                                if (messages.size() == 0) {
                                    messages.addElement(m);
                                } else {
                                    boolean added = false;
                                    int size1 = messages.size();

                                    for (int j = 0; j < size1; j++) {
                                        Message m2 = (Message) messages.elementAt(j);

                                        if (m.id > m2.id) {
                                            messages.insertElementAt(m, j);
                                            added = true;
                                            break;
                                        }
                                    }

                                    if (!added) {
                                        messages.addElement(m);
                                    }
                                }
                            }

                            m = null;
                        }
                    }
                } finally {
                    // The streams and enumeration are released before the store itself is closed
                    // in the enclosing finally.
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                    recordEnum.destroy();
                    data = null;
                    bais = null;
                    dis = null;
                    recordEnum = null;
                }
            } finally {
                // The store is closed here, before the outer catches turn any exception into a
                // null result.
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            return null;
        } catch (Exception ex) {
            return null;
        }

        return messages;
    }

    /**
     * Appends one message to a folder after trimming that folder. The record holds from, to, date,
     * subject, read flag, content, the file path and send time for folders 6 and 7, and the hidden
     * flag. It returns false on any failure; a full store also shows a message, and other errors
     * are logged.
     */
    public static synchronized boolean writeNewMessage(int folderId, Message m, String content) {

        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        boolean result = true;

        try {
            // The list omits hidden messages, so the limit below only counts and removes visible
            // ones; hidden records stay untouched.
            Vector v = loadMessages(folderId, false);
            if (v != null) {
                int s = v.size();
                // Trimming leaves 24 visible messages, so at most 25 remain once the new record is
                // added. Example: with 30 visible messages, numToDelete is 6 and the six lowest
                // ids are deleted.
                if (s > 24) {
                    int numToDelete = s - 24;
                    rstore = openStore(folderId, false);
                    try {
                        for (int i = 0; i < numToDelete; i++) {
                            // v is sorted with the highest id first, so walking back from the end
                            // removes the oldest records. v itself is not changed, so v.size()
                            // stays fixed while i counts up.
                            int lastMesid = ((Message) (v.elementAt(v.size() - 1 - i))).id;
                            rstore.deleteRecord(lastMesid);
                        }
                    } finally {
                        try {
                            // The store is closed and the reference dropped before it is opened
                            // again with create true below, which keeps the open and close calls
                            // paired.
                            rstore.closeRecordStore();
                        } catch (RecordStoreException rse) {
                            ErrorHandler.logThrowable(rse, "Database.writeNewMessage()");
                        }
                        rstore = null;
                    }
                }
            }

            // Opening with create true lets the first message of a folder create its store. In
            // that case loadMessages returned null and no trimming happened.
            rstore = openStore(folderId, true);

            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                try {
                    dos.writeUTF(m.from);
                    dos.writeUTF(m.to);

                    // A missing or empty date is replaced by the current time formatted by
                    // TextUtil, so every stored record has a date string.
                    if (m.date != null && m.date.length() > 0) {
                        dos.writeUTF(m.date);
                    } else {
                        dos.writeUTF(TextUtil.formatDate(System.currentTimeMillis()));
                    }
                    dos.writeUTF(m.subject);
                    dos.writeBoolean(m.read);
                    // The body is stored inline; a null content makes writeUTF throw, the error is
                    // logged, the result is false and nothing is added.
                    dos.writeUTF(content);

                    // Must match the switch in loadMessages and updateRecordAt, or readers would
                    // take the hidden flag from the wrong bytes.
                    switch (folderId) {
                        case 6:
                        case 7:
                            dos.writeUTF(m.filePath);
                            dos.writeLong(m.sendTime);
                            break;
                        default:
                            break;
                    }

                    dos.writeBoolean(m.hidden);

                    dos.flush();

                    data = baos.toByteArray();
                    // RMS gives out increasing record ids and does not reuse them, so this new
                    // record gets the highest id and sorts first in loadMessages.
                    rstore.addRecord(data, 0, data.length);

                } finally {
                    dos.close();
                    baos.close();
                }
            } finally {
                try {
                    rstore.closeRecordStore();
                } catch (RecordStoreException rse) {
                    ErrorHandler.logThrowable(rse, "Database.writeNewMessage()");
                }
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Message");

            result = false;
        } catch (Exception ioe) {
            ErrorHandler.logThrowable(ioe, "Database.writeNewMessage()");
            result = false;
        }

        return result;
    }

    /**
     * This method updates the values of the fields.
     * 
     * @param type
     *        -> type of message store
     * @param mesId
     *        -> unique message Id
     * @param mesRead
     *        -> what set to the read field.
     * @param length
     *        -> not used
     * @param hidden
     *        -> what set to the hidden field.
     * @return result of operation
     */
    public static synchronized boolean updateMessageFlags(int type, int mesId,
                                                          boolean mesRead, int length,
                                                          boolean hidden) {
        // Opens the store without create, so a folder that was never written makes openStore throw
        // and the method return false.
        RecordStore rstore = null;
        boolean result = true;

        try {
            rstore = openStore(type, false);
            try {
                // The rewrite runs inside this try so the store is closed even when updateRecordAt
                // throws.
                updateRecordAt(type, mesId, mesRead, length, hidden, rstore);
            } finally {
                try {
                    rstore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Message");

            result = false;
        } catch (Exception ioe) {
            result = false;
        }

        return result;
    }

    /**
     * Rewrites one message record with new read and hidden flags and keeps every other field. It
     * reads the fields in loadMessages' layout, discards the old flags, writes the same layout
     * back with mesRead and hidden, and replaces the record in place so its id stays the same. The
     * length argument is not used.
     */
    private static void updateRecordAt(int type, int index, boolean mesRead, int length,
                                       boolean hidden, RecordStore rstore)
            throws IOException, RecordStoreException {
        String from = "", to = "", date = "", subject = "";
        String content = "", filePath = "";
        long startSend = 0;

        // getRecord throws a RecordStoreException for an unknown id, and that propagates to
        // updateMessageFlags, which returns false.
        byte[] data = rstore.getRecord(index);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            from = dis.readUTF();
            to = dis.readUTF();
            date = dis.readUTF();
            subject = dis.readUTF();
            // The old read flag is read only to move past it; mesRead replaces it in the output.
            dis.readBoolean();
            content = dis.readUTF();

            switch (type) {
                case 6:
                case 7:
                    filePath = dis.readUTF();
                    startSend = dis.readLong();
                    break;
                default:
                    break;
            }

            // The old hidden flag is likewise skipped and replaced by the hidden argument.
            dis.readBoolean();
        } catch (Exception e) {
            ErrorHandler.logThrowable(e, "Database.updateRecordAt()");
        } finally {
            dis.close();
            bais.close();
        }

        // Output a new ByteArrayOutputStream to save the object data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // First use the dos, then get a byte[]
            dos.writeUTF(from);
            dos.writeUTF(to);
            dos.writeUTF(date);
            dos.writeUTF(subject);
            dos.writeBoolean(mesRead);
            dos.writeUTF(content);

            switch (type) {
                case 6:
                case 7:
                    dos.writeUTF(filePath);
                    dos.writeLong(startSend);
                    break;
                default:
                    break;
            }

            dos.writeBoolean(hidden);

            dos.flush();

            data = baos.toByteArray();
            // setRecord keeps the record id, so Message ids held by callers stay valid after the
            // update.
            rstore.setRecord(index, data, 0, data.length);

        } finally {
            dos.close();
            baos.close();
            dos = null;
            baos = null;
            data = null;
        }
    }

    /**
     * This method updates the read flag of a message.
     * 
     * @param type
     *        -> type of message store
     * @param mesId
     *        -> unique message Id
     * @param mesRead
     *        -> what set to the read field.
     * @return result of operation
     */
    public static synchronized boolean updateMessageFlag(int type, int mesId,
                                                         boolean mesRead) {
        // Passes hidden as false, so marking a message read or unread also makes it visible again.
        return updateMessageFlags(type, mesId, mesRead, 0, false);
    }

    /**
     * Returns the body of one stored message by reading past from, to, date, subject and read
     * flag. The body sits at the same position for every folder, because the extra fields of
     * folders 6 and 7 come after it. Returns null when the store or record is missing or the read
     * fails.
     */
    public static synchronized String getMessageText(int type, int id) {
        // Open the relevant record store.
        RecordStore rstore = null;
        String content = "";

        try {
            rstore = openStore(type, false);
            try {
                // Open an input stream so we can read any saved data
                byte[] data = rstore.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    // These reads follow the write order in writeNewMessage; only their position
                    // matters, their values are dropped.
                    dis.readUTF(); // from
                    dis.readUTF(); // to
                    dis.readUTF(); // date
                    dis.readUTF(); // subject
                    dis.readBoolean(); // read

                    content = dis.readUTF();
                } finally {
                    dis.close();
                    bais.close();
                    dis = null;
                    bais = null;
                }

                data = null;
            } finally {
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            rstore = null;
            return null;
        } catch (Exception ex) {
            rstore = null;
            return null;
        } finally {
            rstore = null;
        }

        return content;
    }

    /**
     * Deletes one message record by id. A missing store or unknown id is ignored, and nothing
     * tells the caller whether a record was removed.
     */
    public static synchronized void deleteMessage(int type, int id) {
        RecordStore rstore = null;
        try {
            try {
                rstore = openStore(type, false);
                try {
                    rstore.deleteRecord(id);
                } finally {
                    try {
                        if (rstore != null) {
                            rstore.closeRecordStore();
                        }
                    } catch (Exception rse) {
                    }

                    rstore = null;
                }
            } catch (RecordStoreNotFoundException rsfe) {
            } catch (Exception ex) {
            } finally {
                rstore = null;
            }
        } finally {
            rstore = null;
        }
    }

    /**
     * Maps a folder id to its store name. Ids 1, 2, 6 and 7 have their own stores, and every other
     * value, including 5, opens "NSubscReq". createIfNec is passed straight to openRecordStore, so
     * with false a missing store throws RecordStoreNotFoundException.
     */
    private static RecordStore openStore(int type, boolean createIfNec) throws RecordStoreException {
        RecordStore rstore = null;

        switch (type) {
            case 1:
                rstore = RecordStore.openRecordStore("NInbx", createIfNec);
                break;
            case 2:
                rstore = RecordStore.openRecordStore("NSnt", createIfNec);
                break;
            case 6:
                rstore = RecordStore.openRecordStore("NIncomingFile", createIfNec);
                break;
            case 7:
                rstore = RecordStore.openRecordStore("NVcclps", createIfNec);
                break;
            default:
                rstore = RecordStore.openRecordStore("NSubscReq", createIfNec);
        }

        return rstore;
    }

    /**
     * Empties the store of one folder. Unlike openStore, ids other than 1, 2, 5, 6 and 7 do
     * nothing here instead of falling back to "NSubscReq".
     */
    public static synchronized void clearStore(int type) {
        switch (type) {
            case 1:
                clearRecordStore("NInbx");
                break;
            case 2:
                clearRecordStore("NSnt");
                break;
            case 5:
                clearRecordStore("NSubscReq");
                break;
            case 6:
                clearRecordStore("NIncomingFile");
                break;
            case 7:
                clearRecordStore("NVcclps");
                break;
            default:
                break;
        }
    }

    /**
     * Counts the messages of a folder whose read flag is false, using loadMessages without hidden
     * ones. Example: visible messages with read flags true, false and false give 2. A missing,
     * empty or unreadable folder gives 0.
     */
    public static synchronized int countUnread(int type) {
        Vector messages = loadMessages(type, false);
        int unread = 0;

        if (messages != null && messages.size() != 0) {
            for (int i = 0, size = messages.size(); i < size; i++) {
                Message m = (Message) messages.elementAt(i);

                if (!m.read) {
                    unread++;
                }
            }
        }

        messages = null;
        return unread;
    }

    /**
     * Replaces the settings store with one record of 45 fields, in the exact order loadSettings
     * reads them. A null settings clears the store and returns true, so it erases stored settings.
     * A null string field makes writeUTF throw; the error is logged, the result is false and the
     * store is left empty.
     */
    public static synchronized boolean saveSettings(Settings settings) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean result = true;
        byte[] data = null;

        try {
            // Clearing first means the store is empty even when the write below fails;
            // loadSettings then returns a default Settings instead of null.
            clearRecordStore("NSttngs");

            if (settings != null) {
                rstore = RecordStore.openRecordStore("NSttngs", true);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // The order below is the file format: a field added here must be read at the same
                // position in loadSettings, or every later field would be read from the wrong
                // bytes.
                dos.writeBoolean(settings.hideOffline);
                dos.writeBoolean(settings.showInvisible);
                dos.writeInt(settings.thumbWidth);
                dos.writeInt(settings.maxImageSize);
                dos.writeInt(settings.thumbHeight);
                dos.writeInt(settings.cacheSize);
                dos.writeInt(settings.imageHeight);
                dos.writeInt(settings.imageWidth);
                dos.writeBoolean(settings.numberEntered);
                dos.writeUTF(settings.phoneNumber);
                dos.writeUTF(settings.countryCode);
                dos.writeBoolean(settings.showOffline);
                dos.writeBoolean(settings.sortByGroup);
                dos.writeUTF(settings.language);
                dos.writeBoolean(settings.hideStatus);
                dos.writeBoolean(settings.cacheRoster);
                dos.writeUTF(settings.rosterHash);
                dos.writeInt(settings.fontSize);
                dos.writeInt(settings.layout);
                dos.writeInt(settings.version);
                dos.writeBoolean(settings.encrypted);
                dos.writeBoolean(settings.pendingSave);
                dos.writeBoolean(settings.useSsl);
                dos.writeUTF(settings.clientVersion);
                dos.writeBoolean(settings.secure);
                dos.writeBoolean(settings.hideRooms);
                dos.writeBoolean(settings.hideTouchRow);
                dos.writeUTF(settings.mediaFormat);
                dos.writeBoolean(settings.useDefaultEncoding);
                dos.writeUTF(settings.password);
                dos.writeBoolean(settings.cameraChecked);
                dos.writeBoolean(settings.cameraMissing);
                dos.writeBoolean(settings.autoSave);
                dos.writeBoolean(settings.playAnimations);
                dos.writeBoolean(settings.showAds);
                dos.writeBoolean(settings.debug);
                dos.writeBoolean(settings.showAvatars);
                dos.writeUTF(settings.countryName);
                // notifiableMode, showIntro and numberVerified sit between countryName and
                // selectedIndex; loadSettings reads these three in their own try.
                dos.writeInt(settings.notifiableMode);
                dos.writeBoolean(settings.showIntro);
                dos.writeBoolean(settings.numberVerified);
                dos.writeInt(settings.selectedIndex);
                dos.writeInt(settings.lastIndex);
                dos.writeInt(settings.loginCount);
                dos.writeBoolean(settings.rememberMe);

                // Move the data from the ByteArrayOutputStream into a byte array
                dos.flush();

                data = baos.toByteArray();

                rstore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Settings");

            result = false;
        } catch (Exception ioe) {
            ErrorHandler.logThrowable(ioe, "Database.writeSettings()");
            result = false;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                dos = null;
            } catch (Exception e) {
            }

            try {
                if (baos != null) {
                    baos.close();
                }
                baos = null;
            } catch (Exception e) {
            }
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
            rstore = null;
            baos = null;
            dos = null;
        }

        return result;
    }

    /**
     * Returns the stored settings laid over a new Settings, or null only when the store does not
     * exist. An empty store gives the constructor defaults. A read error is logged, and the fields
     * read before it are kept while the rest stay at their defaults.
     */
    public static synchronized Settings loadSettings() {
        // Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;

        // Created before the store is opened, so every exit except the missing-store one returns
        // at least the defaults.
        Settings settings = new Settings();

        try {
            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NSttngs", false);

            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            try {
                // Only the first record is used; saveSettings keeps one.
                if (recordEnum.hasNextElement()) {
                    // Get the next buffer of data from the record store and
                    // convert it to a DataInputStream object.
                    byte[] data = recordEnum.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    try {
                        settings.hideOffline = dis.readBoolean();
                        settings.showInvisible = dis.readBoolean();
                        settings.thumbWidth = dis.readInt();
                        settings.maxImageSize = dis.readInt();
                        settings.thumbHeight = dis.readInt();
                        settings.cacheSize = dis.readInt();
                        settings.imageHeight = dis.readInt();
                        settings.imageWidth = dis.readInt();
                        settings.numberEntered = dis.readBoolean();
                        settings.phoneNumber = dis.readUTF();
                        settings.countryCode = dis.readUTF();
                        settings.showOffline = dis.readBoolean();
                        settings.sortByGroup = dis.readBoolean();
                        settings.language = dis.readUTF();
                        settings.hideStatus = dis.readBoolean();
                        settings.cacheRoster = dis.readBoolean();
                        settings.rosterHash = dis.readUTF();
                        settings.fontSize = dis.readInt();
                        settings.layout = dis.readInt();
                        settings.version = dis.readInt();
                        settings.encrypted = dis.readBoolean();
                        settings.pendingSave = dis.readBoolean();
                        settings.useSsl = dis.readBoolean();
                        settings.clientVersion = dis.readUTF();
                        settings.secure = dis.readBoolean();
                        settings.hideRooms = dis.readBoolean();
                        settings.hideTouchRow = dis.readBoolean();
                        settings.mediaFormat = dis.readUTF();
                        settings.useDefaultEncoding = dis.readBoolean();
                        settings.password = dis.readUTF();
                        settings.cameraChecked = dis.readBoolean();
                        settings.cameraMissing = dis.readBoolean();
                        settings.autoSave = dis.readBoolean();
                        settings.playAnimations = dis.readBoolean();
                        settings.showAds = dis.readBoolean();
                        settings.debug = dis.readBoolean();
                        settings.showAvatars = dis.readBoolean();
                        settings.countryName = dis.readUTF();
                        // A failure in this block sets notifiableMode to 1 and reading goes on.
                        // Example: a record ending after countryName loads every field up to
                        // there, sets notifiableMode to 1, and then the selectedIndex read fails
                        // into the outer catch, leaving the remaining fields at their defaults. If
                        // showIntro fails after notifiableMode was read, the value read is
                        // replaced by 1.
                        try {
                            settings.notifiableMode = dis.readInt();
                            settings.showIntro = dis.readBoolean();
                            settings.numberVerified = dis.readBoolean();
                        } catch (Exception e) {
                            settings.notifiableMode = 1;
                        }
                        settings.selectedIndex = dis.readInt();
                        settings.lastIndex = dis.readInt();
                        settings.loginCount = dis.readInt();
                        settings.rememberMe = dis.readBoolean();
                    } catch (Exception ioe) {
                        ErrorHandler.logThrowable(ioe, "Database.readSettings()");
                    } finally {
                        dis.close();
                        bais.close();

                        data = null;
                        bais = null;
                        dis = null;
                        data = null;
                    }
                }
            } finally {
                recordEnum.destroy();
                recordEnum = null;
            }

            // Population complete.
        } catch (RecordStoreNotFoundException rsnfe) {
            // No settings stored yet.
            settings = null;
            return null;
        } catch (Exception ioe) {
            ErrorHandler.logThrowable(ioe, "Database.readSettings()");
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
        }

        return settings;
    }

    /**
     * Replaces the counter store with one 16-byte record: createdAt as a long, then failures and
     * retries as ints. A null bt throws after the store was cleared, so the result is false and
     * the store is empty.
     */
    public static synchronized boolean saveCounter(RetryState bt) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        boolean result = true;

        try {
            clearRecordStore("NBtCnt");
            rstore = RecordStore.openRecordStore("NBtCnt", true);

            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                try {
                    // The order here must match loadCounter. DataOutputStream writes straight
                    // through to baos, so toByteArray below already sees all 16 bytes.
                    dos.writeLong(bt.createdAt);
                    dos.writeInt(bt.failures);
                    dos.writeInt(bt.retries);

                    // Move the data from the ByteArrayOutputStream into a byte array
                    data = baos.toByteArray();

                    // Add the byte array to the record store as a new record.
                    rstore.addRecord(data, 0, data.length);
                } finally {
                    dos.close();
                    baos.close();
                    dos = null;
                    baos = null;
                    data = null;
                }
            } finally {
                try {
                    rstore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Settings");

            result = false;
        } catch (Exception ioe) {
            result = false;
        }

        return result;
    }

    /**
     * Returns the stored RetryState, or null only when the store does not exist. An empty store or
     * a failed read returns the object with any fields not read left at the RetryState defaults,
     * since the generic catch is empty.
     */
    public static synchronized RetryState loadCounter() {
        // Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;

        RetryState bt = new RetryState();

        try {
            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NBtCnt", false);
            try {
                // Enumerate the records.
                recordEnum = rstore.enumerateRecords(null, null, false);
                try {
                    // Only the first record is read, matching the single record saveCounter
                    // writes.
                    if (recordEnum.hasNextElement()) {
                        // Get the next buffer of data from the record store and
                        // convert it to a DataInputStream object.

                        byte[] data = recordEnum.nextRecord();
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);

                        try {
                            bt.createdAt = dis.readLong();
                            bt.failures = dis.readInt();
                            bt.retries = dis.readInt();
                        } finally {
                            dis.close();
                            bais.close();

                            data = null;
                            bais = null;
                            dis = null;
                            data = null;
                        }
                    }

                    // Population complete.
                } finally {
                    recordEnum.destroy();
                    recordEnum = null;
                }
            } finally {
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Nothing stored yet.
            bt = null;
            rstore = null;
            return null;
        } catch (Exception ioe) {
        } finally {
            rstore = null;
        }

        return bt;
    }

    /**
     * Loads every template as a LabelPair of label and key, with the record id as the third
     * argument. saveTemplates and deleteTemplate later use that id through the priority field.
     * Returns null when the store is missing or any record fails to parse. With no comparator, RMS
     * does not define the enumeration order, so the list order is not guaranteed.
     */
    public static synchronized Vector loadTemplates() {
        // Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        Vector templates = null;

        try {
            byte[] data = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NTmplts", false);
            try {
                // Enumerate the records.
                recordEnum = rstore.enumerateRecords(null, null, false);

                try {
                    data = new byte[50];
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    // Create a new vector object to store the records
                    templates = new Vector(rstore.getNumRecords());

                    // If/while there are records, process them!
                    while (recordEnum.hasNextElement()) {
                        final int id = recordEnum.nextRecordId();
                        final int size = rstore.getRecordSize(id);
                        // Same buffer reuse as in loadMessages: a larger record gets a new array
                        // with 10 spare bytes and new streams around it.
                        if (size > data.length) {
                            data = new byte[size + 10];
                            bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                        }

                        // Get the next buffer of data from the record store and
                        // convert it to a DataInputStream object.
                        rstore.getRecord(id, data, 0);

                        // Rewinds to offset 0 so each record is read from its own start in the
                        // shared buffer.
                        dis.reset();

                        final String label = dis.readUTF();
                        final String key = dis.readUTF();

                        LabelPair t = null;

                        // The record id goes into the LabelPair so that a later save or delete can
                        // address this exact record.
                        t = new LabelPair(label, key, id);
                        templates.addElement(t);

                        t = null;
                    }
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                    recordEnum.destroy();
                    data = null;
                    bais = null;
                    dis = null;
                    recordEnum = null;
                }
            } finally {
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            return null;
        } catch (Exception ex) {
            return null;
        }

        return templates;
    }

    /**
     * Writes each template as label then key. A priority of -1 adds a new record; any other
     * priority is taken as an existing record id and overwritten in place. The store is not
     * cleared, so templates not in the array remain. The result is true only after every entry is
     * written, and a failure partway keeps the entries already written.
     */
    public static synchronized boolean saveTemplates(LabelPair[] array) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean result = false;

        try {
            rstore = RecordStore.openRecordStore("NTmplts", true);
            try {
                baos = null;
                dos = null;

                for (int i = 0; i < array.length; i++) {

                    // Output a new ByteArrayOutputStream to save the object data
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    // First use the dos, then get a byte[]
                    dos.writeUTF(array[i].label);
                    dos.writeUTF(array[i].key);
                    dos.flush();
                    byte[] data = baos.toByteArray();

                    // The id returned by addRecord is not stored back into the LabelPair, so a
                    // caller must reload the templates to learn it.
                    if (array[i].priority == -1) {
                        rstore.addRecord(data, 0, data.length);
                    } else {
                        // setRecord throws for an id that no longer exists, for example one
                        // already removed by deleteTemplate, and the method then returns false.
                        rstore.setRecord(array[i].priority, data, 0, data.length);
                    }

                    dos.close();
                    baos.close();
                    dos = null;
                    baos = null;
                    data = null;
                }

                result = true;
            } finally {
                try {
                    rstore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Template");

            result = false;
        } catch (Exception ioe) {
            result = false;
        } finally {
            rstore = null;
            dos = null;
            baos = null;
        }

        return result;
    }

    /**
     * Deletes the record whose id is in label.priority. A missing store, unknown id or null label
     * is ignored.
     */
    public static synchronized void deleteTemplate(LabelPair label) {
        RecordStore rstore = null;

        try {
            rstore = RecordStore.openRecordStore("NTmplts", false);
            try {
                rstore.deleteRecord(label.priority);
            } finally {
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
        } catch (RecordStoreNotFoundException rsfe) {
        } catch (Exception e) {
        }
    }

    public static synchronized void clearTemplates() {
        clearRecordStore("NTmplts");
    }

    /**
     * saveTemplates does not clear the store, so any templates already stored stay next to these
     * defaults.
     */
    public static synchronized void saveDefaultTemplates() {
        LabelPair[] templates = LabelPair.getDefaultEntries();
        saveTemplates(templates);
    }

    /**
     * Turns each RosterItem into its Contact4 and stores them with saveRosterEntries. A null array
     * clears the roster store. Returns true in every path; the result of saveRosterEntries is not
     * passed on.
     */
    public static synchronized boolean saveRoster(RosterItem[] items) {
        boolean result = true;

        if (items != null) {
            Contact4[] buddies = new Contact4[items.length];

            for (int i = 0; i < items.length; i++) {
                buddies[i] = items[i].getContact();
            }

            saveRosterEntries(buddies);
            buddies = null;
        } else {
            clearRecordStore("NRstr");
        }

        return result;
    }

    /**
     * Replaces the roster store with one record: the entry count, then for each entry the bare
     * jid, name, status int, pending-action int, group count and group names. Example: one entry
     * in groups "A" and "B" writes 1, jid, name, status, action, 2, "A", "B". A null array only
     * clears the store and returns true.
     */
    public static synchronized boolean saveRosterEntries(Contact4[] entries) {
        // Open an output stream so we can write the appropriate values
        DataOutputStream dos = null;
        boolean result = false;
        try {
            clearRecordStore("NRstr");

            // With entries null, only the clear above has run, and the method still reaches result
            // = true.
            if (entries != null) {
                RecordStore rstore = null;
                ByteArrayOutputStream baos = null;
                rstore = RecordStore.openRecordStore("NRstr", true);
                try {
                    // Output a new ByteArrayOutputStream to save the object data
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    baos.reset();

                    dos.writeInt(entries.length);

                    for (int i = 0; i < entries.length; i++) {
                        Contact4 entry = entries[i];

                        dos.writeUTF(entry.getBareJid());
                        dos.writeUTF(entry.getName());
                        dos.writeInt(entry.getStatus());
                        dos.writeInt(entry.getPendingAction());
                        // Null and empty group arrays both write 0, and loadRoster turns 0 back
                        // into null, so an empty array comes back as null.
                        if (entry.getGroups() != null && entry.getGroups().length != 0) {
                            dos.writeInt(entry.getGroups().length);
                            for(int j = 0;j < entry.getGroups().length;j++) {
                                dos.writeUTF(entry.getGroups()[j]);
                            }
                        } else {
                            dos.writeInt(0);
                        }
                    }

                    dos.flush();
                    byte[] data = baos.toByteArray();
                    rstore.addRecord(data, 0, data.length);
                } finally {
                    if (dos != null) {
                        dos.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }

                    try {
                        rstore.closeRecordStore();
                    } catch (RecordStoreException rse) {
                    }

                    rstore = null;
                    baos = null;
                    dos = null;
                }
            }
            // Reached both after a write and when entries is null.
            result = true;
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Contact list");

            result = false;
        } catch (Exception e) {
            ErrorHandler.logThrowable(e, "Database.writeRosterSimple()");
            result = false;
        }

        return result;
    }

    /**
     * Rebuilds the Contact4 array from the single roster record. The stored status and
     * pending-action ints are turned into names with RosterItem.subscriptionName and askName
     * before being passed to Contact4. A missing store, an unreadable record or a store with no
     * record returns null and logs the exception.
     */
    public static synchronized Contact4[] loadRoster() {
        // Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        Contact4[] entries = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            rstore = RecordStore.openRecordStore("NRstr", false);
            recordEnum = rstore.enumerateRecords(null, null, false);

            // With no record, dis stays null and the reset below throws, so an empty store also
            // ends in the generic catch and returns null.
            if (recordEnum.hasNextElement()) {
                // Get the next buffer of data from the record store and
                // convert it to a DataInputStream object.
                data = recordEnum.nextRecord();
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
            }

            dis.reset();

            // Temporary values used to create the entries
            String bareJid, name, status, pendAct;
            String[] groups;
            int ns;
            int k;

            // The count written first fixes the array size; a record shorter than this count says
            // makes a readUTF throw, and the whole load returns null.
            k = dis.readInt();

            entries = new Contact4[k];

            for (int i = 0; i < entries.length; i++) {
                bareJid = dis.readUTF();
                name = dis.readUTF();
                status = RosterItem.subscriptionName(dis.readInt());
                pendAct = RosterItem.askName(dis.readInt());
                ns= dis.readInt();                
                // A zero group count gives null groups, mirroring the 0 that saveRosterEntries
                // writes for both null and empty arrays.
                if(ns>0) {
                    groups = new String[ns];
                    for(int j=0;j<ns;j++) {
                        groups[j] = dis.readUTF();
                    }
                } else {
                    groups=null;
                }
                entries[i] = new Contact4(bareJid, name, status, pendAct, groups, null);
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            ErrorHandler.logThrowable(rsnfe, "Database.readRoster()");
            return null;
        } catch (Exception e) {
            ErrorHandler.logThrowable(e, "Database.readRoster()");
            return null;
        } finally {

            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException ioe) {
                ErrorHandler.logThrowable(ioe, "Database.readRoster()");
            }

            // The cleanup releases the enumeration and closes the store on every exit, including
            // the early returns in the catch blocks.
            if (recordEnum != null) {
                recordEnum.destroy();
            }

            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            bais = null;
            dis = null;
            bais = null;
            data = null;
            rstore = null;
            recordEnum = null;
        }

        return entries;
    }

    /**
     * Adds one new record per call; the store is not cleared, so each call keeps earlier entries.
     * The record holds first and last name (null becomes ""), the number count, and one
     * "number|type" string per number. info.id receives the new record id so deletePhoneEntry can
     * remove it later. A null info writes nothing and returns true.
     */
    public static synchronized boolean savePhoneList(PhoneEntry info) {
        boolean result = true;

        try {
            if (info != null) {
                RecordStore rstore = RecordStore.openRecordStore("NPhnLst", true);
                try {
                    // Output a new ByteArrayOutputStream to save the object data
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    try {
                        // First use the dos, then get a byte[]                    
                        String s1 = info.getFirstName();
                        String s2 = info.getLastName();

                        // Null names are stored as empty strings because writeUTF cannot write
                        // null; loadPhoneList therefore returns "" where null was saved.
                        if (s1 == null) {
                            s1 = "";
                        }

                        if (s2 == null) {
                            s2 = "";
                        }

                        dos.writeUTF(s1);
                        dos.writeUTF(s2);

                        String[] labels = info.getNumbers();
                        int[] types = info.getNumberTypes();

                        // types must be at least as long as labels. A shorter types array throws
                        // inside the loop, nothing is added and the result is false.
                        dos.writeInt(labels.length);

                        for (int i = 0; i < labels.length; i++) {
                            // Example: number "+123" with type 2 is stored as "+123|2".
                            // loadPhoneList splits at the last '|', so a number that itself
                            // contains '|' still comes back whole.
                            dos.writeUTF(labels[i] + "|" + types[i]);
                        }

                        // Move the data from the ByteArrayOutputStream into a byte array
                        dos.flush();
                        byte[] data = baos.toByteArray();
                        // Add the byte array to the record store as a new record.
                        info.id = rstore.addRecord(data, 0, data.length);
                    } finally {
                        dos.close();
                        baos.close();
                        dos = null;
                        baos = null;
                    }
                } finally {
                    try {
                        rstore.closeRecordStore();
                    } catch (RecordStoreException rse) {
                    }
                }
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Messenger Phone list");
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return result;        
    }
    
    /**
     * Reads the entries saved by {@link #savePhoneList(PhoneEntry)}.
     * 
     * @return the entries with their record ids, or null if nothing is stored
     */
    public static synchronized PhoneEntry[] loadPhoneList() {
        PhoneEntry[] entries = null;
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;

        try {
            rstore = RecordStore.openRecordStore("NPhnLst", false);
            recordEnum = rstore.enumerateRecords(null, null, false);

            try {
                // The array is sized from the enumeration and filled in enumeration order, so a
                // slot's index says nothing about record ids; the id is kept in each entry.
                entries = new PhoneEntry[recordEnum.numRecords()];
                int k = 0;

                while (recordEnum.hasNextElement()) {
                    int id = recordEnum.nextRecordId();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rstore.getRecord(id)));

                    try {
                        String firstName = dis.readUTF();
                        String lastName = dis.readUTF();
                        int n = dis.readInt();
                        String[] numbers = new String[n];
                        int[] types = new int[n];

                        // One malformed line (no '|' or a non-numeric type) throws, and the whole
                        // load returns null rather than a partial list.
                        for (int i = 0; i < n; i++) {
                            String line = dis.readUTF();
                            // Splitting at the last separator matches the single "|" savePhoneList
                            // appends before the type. Example: "a|b|3" gives number "a|b" and
                            // type 3.
                            int sep = line.lastIndexOf('|');
                            numbers[i] = line.substring(0, sep);
                            types[i] = Integer.parseInt(line.substring(sep + 1));
                        }

                        entries[k] = new PhoneEntry(firstName, lastName, numbers, types);
                        // k is incremented only after the id is set, so each entry gets its own
                        // record id.
                        entries[k++].id = id;
                    } finally {
                        dis.close();
                    }
                }
            } finally {
                recordEnum.destroy();
                recordEnum = null;
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
            rstore = null;
        }

        return entries;
    }

    /**
     * Removes the phone entry whose record id savePhoneList stored in PhoneEntry.id. A missing
     * store or unknown id is ignored.
     */
    public static synchronized void deletePhoneEntry(int id) {
        RecordStore rstore = null;

        try {
            rstore = RecordStore.openRecordStore("NPhnLst", false);
            try {
                rstore.deleteRecord(id);
            } finally {
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
        } catch (RecordStoreNotFoundException rsfe) {
        } catch (Exception e) {
        }
    }
    
    /**
     * Builds a sentence naming the storage area, such as "Account" or "Message", and hands it to
     * AppController for display.
     */
    private static void showStorageFullError(String type) {
        String message = "The data could not be saved to the "+type+" storage due to insufficient storage memory.";
        AppController.getInstance().showMessage(message, true, false);
    }

    /**
     * Leaves the named store either deleted or present but empty. It first tries to delete the
     * whole store. If that fails, for example because the store is still open or does not exist,
     * or if the store can still be opened afterwards, it falls back to deleting every record. For
     * a store that does not exist, both the delete and the reopen fail and nothing happens. Unlike
     * most methods here it is not synchronized.
     */
    public static void clearRecordStore(String storeName) {
        boolean inUse = true;
        RecordStore rstore = null;

        try {
            rstore = null;
            // deleteRecordStore throws RecordStoreNotFoundException for a missing store and a
            // RecordStoreException while the store is still open, and both leave inUse true.
            RecordStore.deleteRecordStore(storeName);
            inUse = false;
        } catch (RecordStoreException e) {
        }

        // Check whether the store is really gone
        if (!inUse) {
            // If the store can still be opened without create, it was not really deleted, so the
            // record-by-record path below runs.
            try {
                rstore = RecordStore.openRecordStore(storeName, false);
                rstore.closeRecordStore();
                inUse = true;
            } catch (javax.microedition.rms.RecordStoreException rse) {
            }
        }

        if (inUse) {
            RecordEnumeration recordEnum = null;

            try {
                // Open the record store
                rstore = RecordStore.openRecordStore(storeName, false);

                // Enumerate (with no filter and no sort)
                recordEnum = rstore.enumerateRecords(null, null, false);

                try {
                    // Delete every record
                    while (recordEnum.hasNextElement()) {
                        // The enumeration was built with keepUpdated false, so it works on its own
                        // snapshot of ids and deleting records does not disturb the walk.
                        rstore.deleteRecord(recordEnum.nextRecordId());
                    }
                } finally {
                    recordEnum.destroy();
                }
            } catch (RecordStoreNotFoundException rse) {
            } catch (Exception e) {
            } finally {
                try {
                    if (rstore != null) {
                        rstore.closeRecordStore();
                    }
                } catch (RecordStoreException rse) {
                }
                recordEnum = null;
                rstore = null;
            }
        }
    }

    /**
     * Replaces the visited-rooms store with one record per room, each holding only the room name.
     * A null array clears the store and returns true. A null name throws inside writeUTF, and the
     * method returns false with the rooms written so far kept.
     */
    public static synchronized boolean saveVisitedRooms(ChatUser[] array) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean result = true;

        try {
            clearRecordStore("NVisitCRooms");

            if (array != null) {
                rstore = RecordStore.openRecordStore("NVisitCRooms", true);
                try {
                    baos = null;
                    dos = null;

                    // Output a new ByteArrayOutputStream to save the object data
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    for (int i = 0; i < array.length; i++) {
                        // Resetting per room makes each record hold only that room's name. Without
                        // it, each later record would also contain every earlier name.
                        baos.reset();

                        ChatUser room = array[i];

                        dos.writeUTF(room.name);
                        dos.flush();
                        byte[] data = baos.toByteArray();
                        rstore.addRecord(data, 0, data.length);
                    }

                    result = true;
                } finally {
                    if (dos != null) {
                        dos.close();
                    }
                    dos = null;

                    if (baos != null) {
                        baos.close();
                    }
                    baos = null;

                    try {
                        rstore.closeRecordStore();
                    } catch (RecordStoreException rse) {
                    }
                }
            }            
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Visited chat rooms");

            result = false;
        } catch (Exception ioe) {
            result = false;
        } finally {
            rstore = null;
            dos = null;
            baos = null;
        }

        return result;
    }

    /**
     * Reads one room name per record into a ChatUser array sized by the record count. An empty
     * store gives an empty array, while a missing store or any read error gives null.
     */
    public static synchronized ChatUser[] loadVisitedRooms() {
        ChatUser[] rooms = null;

        // Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;

        try {
            byte[] data = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NVisitCRooms", false);

            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            try {
                // Sized from the enumeration before reading, and filled in enumeration order.
                rooms = new ChatUser[recordEnum.numRecords()];
                int k = 0;

                data = new byte[50];
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                // If/while there are records, process them!
                while (recordEnum.hasNextElement()) {
                    final int id = recordEnum.nextRecordId();
                    final int size = rstore.getRecordSize(id);
                    // The shared buffer grows with 10 spare bytes when a record is larger, as in
                    // loadMessages.
                    if (size > data.length) {
                        data = new byte[size + 10];
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                    }

                    // Get the next buffer of data from the record store and
                    // convert it to a DataInputStream object.
                    rstore.getRecord(id, data, 0);

                    // Rewinds the shared stream so readUTF starts at the record just copied in.
                    dis.reset();

                    final String room = dis.readUTF();
                    rooms[k++] = new ChatUser(room);
                }
            } finally {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
                recordEnum.destroy();
                data = null;
                bais = null;
                dis = null;
                recordEnum = null;
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            return null;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
        }

        return rooms;
    }

    public static synchronized void clearVisitedRooms() {
        clearRecordStore("NVisitCRooms");
    }

    /**
     * Replaces the language store with one record holding list[0] and list[1], which
     * loadLanguageName reads back as a pair. An array shorter than two throws into the generic
     * catch and returns false. An IOException during the write is swallowed by the inner catch,
     * and the result stays true even though nothing was added.
     */
    public static synchronized boolean saveLanguageName(String[] list) {
        RecordStore rstore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;        

        boolean result = true;

        try {
            clearRecordStore("NLang");

            rstore = RecordStore.openRecordStore("NLang", true);
            baos = null;
            dos = null;

            // Output a new ByteArrayOutputStream to save the object data
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            try {
                // First use the dos, then get a byte[]
                dos.writeUTF(list[0]);
                dos.writeUTF(list[1]);         

                // Move the data from the ByteArrayOutputStream into a byte array
                dos.flush();
                byte[] data = baos.toByteArray();

                // Add the byte array to the record store as a new record.
                rstore.addRecord(data, 0, data.length);

                data = null;

                dos.close();
                baos.close();
                
                dos = null;
                baos = null;                
            } catch (IOException ioe) {
            }
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Language Name");

            result = false;
        } catch (Exception ioe) {
            result = false;
        } finally {

            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
            dos = null;
            baos = null;
        }

        return result;
    }

    /**
     * Returns the two stored language strings, or two empty strings when the store is missing,
     * empty or unreadable. A record holding only the first string yields "LTR" as the second.
     * Example: a record with just "en" returns {"en", "LTR"}.
     */
    public static synchronized String[] loadLanguageName() {
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;

        // Open input streams for use after records are read.
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        String[] list = new String[2];
        list[0] = "";
        list[1] = "";

        try {
            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NLang", false);

            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            // The list starts as {"", ""}, so any early exit still returns a two-element array
            // that is never null.
            if (recordEnum.hasNextElement()) {
                // Get the next buffer of data from the record store and
                // convert it to a DataInputStream object.
                data = recordEnum.nextRecord();
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                list[0] = dis.readUTF();
                // Read in its own try so a record written with a single string still loads; only a
                // failure of the first read falls through to the outer catch.
                try {
                    list[1] = dis.readUTF();
                } catch (Exception e) {
                    list[1] = "LTR";
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Nothing stored yet.
            return list;
        } catch (Exception ioe) {
            return list;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }

            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
            }

            if (recordEnum != null) {
                recordEnum.destroy();
            }

            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            bais = null;
            dis = null;
            bais = null;
            data = null;
            rstore = null;
            recordEnum = null;
        }

        return list;
    }

    /**
     * Replaces the language file store with one record holding the raw bytes, which
     * loadLanguageFile returns unchanged. A null content throws, the error is logged and the
     * result is false after the store was cleared.
     */
    public static synchronized boolean saveLanguageFile(byte[] content) {
        RecordStore rstore = null;
        boolean result = true;

        try {
            clearRecordStore("NLangFile");

            rstore = RecordStore.openRecordStore("NLangFile", true);           

            // Add the byte array to the record store as a new record.
            rstore.addRecord(content, 0, content.length);
        } catch (RecordStoreFullException rsfe) {
            showStorageFullError("Language File");

            result = false;
        } catch (Exception e) {
            ErrorHandler.logThrowable(e, "Database.writeLanguageFile()");
            result = false;
        } finally {
            // Close the record store, closing the database and flushing the
            // contents.
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
        }

        return result;
    }

    /**
     * Returns the bytes of the first record in the language file store, or null when the store is
     * missing, empty or unreadable.
     */
    public static synchronized byte[] loadLanguageFile() {
        // Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        byte[] data = null;

        try {
            // Open the record store for this context.
            rstore = RecordStore.openRecordStore("NLangFile", false);

            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            try {
                if (recordEnum.hasNextElement()) {
                    // Get the stored language file.
                    data = recordEnum.nextRecord();
                }
            } finally {
                recordEnum.destroy();
                recordEnum = null;
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Nothing stored yet.
            return data;
        } catch (Exception ioe) {
            ErrorHandler.logThrowable(ioe, "Database.readLanguageFile()");

            return data;
        } finally {
            // Close the record store, closing the database and flushing the
            // contents.
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
        }

        return data;
    }

    /**
     * Read the GUIDs stored in RMS. Each GUID whose stored hash matches a given contact is
     * assigned to that contact; the other GUIDs are returned.
     * 
     * @param contacts
     *        contacts to match against, may be null
     * @return the GUIDs (as Integer) without a matching contact, or null if nothing could be read
     */
    public static Vector loadGuidList(Contact2[] contacts) {
    	Vector unmbers = null;

        RecordEnumeration recordEnum = null;
        RecordStore rstore = null;
        byte [] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
    	  	rstore = RecordStore.openRecordStore("NFFLidGuid", false);
          	recordEnum = rstore.enumerateRecords(null, null, false);
          	// nextRecord is called without checking hasNextElement; on an empty store it throws,
          	// the Throwable handler logs it and the method returns null.
          	data = recordEnum.nextRecord();          
          	bais = new ByteArrayInputStream(data);
          	dis = new DataInputStream(bais);
                
          	// Layout written by saveGuidList: a count, then pairs of a contact hash and a guid,
          	// eight bytes per pair.
          	final int numGuid = dis.readInt();

          	unmbers = new Vector(numGuid);

          	for (int i = 0; i < numGuid; i++) {
              	int wrh = 0;          
              	int guid = 0;
                boolean found = false;

              	wrh = dis.readInt();
                guid = dis.readInt(); // get the guid
              	// A null contacts array matches nothing, so every stored guid is returned.
              	if(contacts != null) {
              		for(int k=0,csize=contacts.length; k < csize; k++) {
              			// The first contact whose hashCode equals the stored value gets the guid.
              			// Example: stored pair (hash 42, guid 7) and a contact with hashCode 42
              			// assigns guid 7 to it, and 7 is not added to the result.
              			if(contacts[k].hashCode() == wrh) {
              				found = true;
              				contacts[k].setGuid(guid);
              				break;
              			}
              		}
              	}
              	
              	if(found == false) {
              		// The Vector is created before the loop, so a read failure partway returns the
              		// guids collected so far instead of null.
              		unmbers.addElement(new Integer(guid));
              	}                               
          	}
      	} catch(RecordStoreNotFoundException rsnfe) {
          	// nothing stored yet
      	} catch (Throwable t) {
        	ErrorHandler.logThrowable(t,"Database.readGUIDFromRMS()");      
      	} finally {
          	if(recordEnum != null) {
              recordEnum.destroy();
          	}
                
          	try {
                if(dis != null) dis.close();                    
          	} catch(Exception e) {}
          	try {
                if(bais != null) bais.close();
          	} catch(Exception e) {}
          	try {        
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
            recordEnum = null;
        
            bais = null;
            dis = null;
        
            data = null;          
      	}

      	return unmbers;
  	}


  	/**
  	* Save the GUIDs of contacts sent to recommend service in RMS
  	*
  	* @param contacts contacts to be stored
  	*
  	* @return false in case of error, true otherwise
  	*/
    public static boolean saveGuidList(Contact2[] contacts) {
        // Not synchronized, unlike most methods here.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte [] data = null;

        boolean result = true;

      	try {
	  		if(contacts != null) {
            	final int len = contacts.length;

	      		// A null or empty array leaves the stored list untouched and returns true; only a
	      		// non-empty array clears and rewrites it.
	      		if(len > 0) {
                    clearRecordStore("NFFLidGuid");
              	    rstore = RecordStore.openRecordStore("NFFLidGuid", true);
                    
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    // The count goes first so loadGuidList knows how many pairs follow. Example:
                    // three contacts give 4 + 3 × 8 = 28 bytes.
                    dos.writeInt(len); // number of guid in the records

                    for(int i = 0; i < len; i++) {
                    	// The hash stands in for the contact when reading back, so matching in
                    	// loadGuidList needs hashCode to give the same value then as it did here.
                    	dos.writeInt(contacts[i].hashCode()); // wrh
                    	dos.writeInt(contacts[i].getGuid());
                    }

                    // Move the data from the ByteArrayOutputStream into a byte array
                    data = baos.toByteArray();
           
                    // Add the byte array to the record store as a new record.
                    rstore.addRecord(data,0,data.length);    
          		}	  
      		}         
      	} catch(Throwable t) {
      		ErrorHandler.logThrowable(t,"Database.writeGUIDinRMS()");
          	result = false;
      	} finally {
       		try {
                if(dos != null) dos.close();
          	} catch(IOException ioe) {}
          	try {
                if(baos != null) baos.close();
          	} catch(IOException ioe) {}
        	try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
      	    recordEnum = null;
            baos = null;
            dos = null;
      	    data = null;
        }

        return result;
	}

    /**
     * Empties the ignored-suggestions store that saveIgnoredSuggestions fills.
     */
    public static void clearIgnoredFriends() {
         clearRecordStore("NFFIgnored");
     }
    
  	/**
     * Save the blocked/ignored suggested friends
     *
     * @param contacts addresses of the contacts to be stored
     *
     */
    public static boolean saveIgnoredSuggestions(String[] contacts) {
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte [] data = null;

        boolean result = true;

      	try {
	  		if(contacts != null) {
            	final int len = contacts.length;

	      		// A null or empty array keeps the stored list. Otherwise the store is cleared
	      		// first, so a null address later in the array leaves it empty and the method
	      		// returns false.
	      		if(len > 0) {
                    clearRecordStore("NFFIgnored");
              	    rstore = RecordStore.openRecordStore("NFFIgnored", true);

                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    // Layout: the count, then one UTF string per address, as
                    // loadIgnoredSuggestions reads it.
                    dos.writeInt(len); // number of contact in the records

                    for(int i = 0; i < len; i++) {
                    	dos.writeUTF(contacts[i]); // address of the ignored contact
                    }

                    // Move the data from the ByteArrayOutputStream into a byte array
                    data = baos.toByteArray();
           
                    // Add the byte array to the record store as a new record.
                    rstore.addRecord(data,0,data.length);    
          		}	  
      		}         
      	} catch(Exception e) {
      		ErrorHandler.logThrowable(e,"Database.writeIgnoredSuggestedFriends()");
            result = false;
      	} finally {
       		try {
                if(dos != null) dos.close();
          	} catch(IOException ioe) {}
          	try {
                if(baos != null) baos.close();
          	} catch(IOException ioe) {}
        	try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
      	    recordEnum = null;
            baos = null;
            dos = null;
      	    data = null;
        }

        return result;
	}

    /**
     * Returns the stored addresses. It returns null when the store is missing or empty, or when
     * the count cannot be read. The array is created right after the count is read, so a failure
     * partway returns it with null slots after the last address read.
     */
    public static String[] loadIgnoredSuggestions() {
        String[] contacts = null;

        RecordEnumeration recordEnum = null;
        RecordStore rstore = null;
        byte [] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
    	  	rstore = RecordStore.openRecordStore("NFFIgnored", false);
          	recordEnum = rstore.enumerateRecords(null, null, false);
          	// No hasNextElement check: an empty store throws here and ends in the Throwable
          	// handler with a null result.
          	data = recordEnum.nextRecord();          
          	bais = new ByteArrayInputStream(data);
          	dis = new DataInputStream(bais);
                
          	final int len = dis.readInt();
          	contacts = new String[len];

            String c;

          	for(int i = 0; i < len; i++) {
                c = dis.readUTF();

              	//store in the arrays
              	contacts[i] = c;              	                                   	 
          	}
        } catch(RecordStoreNotFoundException rsnfe) {
            // nothing stored yet
      	} catch (Throwable t) {
        	ErrorHandler.logThrowable(t,"Database.readIgnoredSuggestedFriends()");      
      	} finally {
            if(recordEnum != null) {
              recordEnum.destroy();
            }
            
            try {
                if(dis != null) dis.close();
            } catch(Exception e) {}
            try {
                if(bais != null) bais.close();
            } catch(Exception e) {}
            try {
                if(rstore != null) rstore.closeRecordStore();
            } catch(RecordStoreException rse) {}

            rstore = null;
            recordEnum = null;
            
            bais = null;
            dis = null;
            
            data = null;          
      	}

      	return contacts;
  	}

  	/**
  	 * Replaces the stored value with url and time. A null url leaves the store untouched and
  	 * returns true.
  	 */
  	public static boolean saveFriendFinderData(String url, long time) {
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;

        boolean result = true;

      	try {
	  		if(url != null) {
                clearRecordStore("NFFData");

                rstore = RecordStore.openRecordStore("NFFData", true);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                dos.writeUTF(url);

                // The time is stored as its decimal text, which loadFriendFinderData turns back
                // with Long.parseLong.
                dos.writeUTF(String.valueOf(time)); // refresh time

                // Move the data from the ByteArrayOutputStream into a byte array
                data = baos.toByteArray();
           
                // Add the byte array to the record store as a new record.
                rstore.addRecord(data,0,data.length);
      		}
      	} catch(Throwable t) {
      		ErrorHandler.logThrowable(t,"Database.writeFriendFinderData()");
          	result = false;
      	} finally {
       		try {
                if(dos != null) dos.close();
          	} catch(IOException ioe) {}
        	try {
                if(baos != null) baos.close();
          	} catch(IOException ioe) {}
        	try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
      	    recordEnum = null;
            baos = null;
            dos = null;
      	    data = null;
        }

        return result;
	}


  	/**
  	 * Restores the values written by saveFriendFinderData straight into SessionController. A
  	 * missing store changes nothing, and any other failure is logged.
  	 */
  	public static void loadFriendFinderData() {
        RecordEnumeration recordEnum = null;
        RecordStore rstore = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
    	  	rstore = RecordStore.openRecordStore("NFFData", false);
          	recordEnum = rstore.enumerateRecords(null, null, false);
          	data = recordEnum.nextRecord();
          	bais = new ByteArrayInputStream(data);
          	dis = new DataInputStream(bais);

            final String url = dis.readUTF(); // randomId
            final String s = dis.readUTF(); // refresh time

            // randomId is assigned before the time is parsed, so a time that does not parse leaves
            // randomId updated and nextRefreshTime unchanged.
            SessionController.randomId = url;
            SessionController.nextRefreshTime = Long.parseLong(s);
        } catch(RecordStoreNotFoundException rsnfe) {
            // nothing stored yet
      	} catch(Throwable t) {
        	ErrorHandler.logThrowable(t,"Database.readFriendFinderData()");
      	} finally {
            if(recordEnum != null) {
                recordEnum.destroy();
            }                
            try {
                if(dis != null) dis.close();
            } catch(Exception e) {}
            try {
                if(bais != null) bais.close();
            } catch(Exception e) {}
            try {
                if(rstore != null) rstore.closeRecordStore();
            } catch(RecordStoreException rse) {}

            rstore = null;
            recordEnum = null;
            
            bais = null;
            dis = null;
            
            data = null;          
      	}
  	}
    
    /**
     * Stores each suggested contact as its bare jid and note, after a leading count. A null or
     * empty Vector leaves the stored list untouched and returns true. Every element must be a
     * RosterItem, and a null jid or note throws. Either case is logged and returns false with the
     * store already cleared.
     */
    public static boolean saveSuggestedContacts(Vector v) {
    	RecordStore rstore = null;
    	RecordEnumeration recordEnum = null;
    	ByteArrayOutputStream baos = null;
    	DataOutputStream dos = null;
  	    byte [] data = null;

        boolean result = true;

      	try {
	  		if(v != null) {
            	final int len = v.size();

	      		if(len > 0) {
                    clearRecordStore("NFFSuggested");
              	    rstore = RecordStore.openRecordStore("NFFSuggested", true);

                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    dos.writeInt(len); // number of contacts to be stored

                    for(int i = 0; i < len; i++) {
                    	RosterItem r = (RosterItem)v.elementAt(i);
                        
                    	dos.writeUTF(r.getBareJid()); // bare jid
                    	dos.writeUTF(r.getNote());
                    }

                    // Move the data from the ByteArrayOutputStream into a byte array
                    data = baos.toByteArray();
           
                    // Add the byte array to the record store as a new record.
                    rstore.addRecord(data,0,data.length);    
          		}	  
      		}         
      	} catch(Throwable t) {
      		ErrorHandler.logThrowable(t,"Database.writeFriendFinderSuggestedContacts()");
          	result = false;
      	} finally {
       		try {
                if(dos != null) dos.close();
          	} catch(IOException ioe) {}
          	try {
                if(baos != null) baos.close();
          	} catch(IOException ioe) {}
        	try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
      	    recordEnum = null;
            baos = null;
            dos = null;
      	    data = null;
        }

        return result;
	}

	/*
  	 * Read the stored suggested contacts from RMS and hand them to the session controller.
  	*/
  	public static void loadSuggestedContacts() {
        // Rebuilds RosterItems from the stored jid and note pairs. Every item goes to
        // SessionController.setStaleItems, and the ones not found by SessionController.findContact
        // also go to setSuggestedItems. Both setters run only after all items are read, so a
        // failure anywhere hands nothing over.
        RecordEnumeration recordEnum = null;
        RecordStore rstore = null;
        byte [] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
    	  	rstore = RecordStore.openRecordStore("NFFSuggested", false);
          	recordEnum = rstore.enumerateRecords(null, null, false);
          	data = recordEnum.nextRecord();          
          	bais = new ByteArrayInputStream(data);
          	dis = new DataInputStream(bais);
                
          	final int len = dis.readInt();

          	Vector raVect = new Vector(len);
          	Vector notInRosterVect = new Vector(len);

          	for(int i = 0; i < len; i++) {	
              	final String ac = dis.readUTF();
              	// The display name is the text before the first '@'. Example: "bob@host" gives
              	// "bob". An address without '@' makes substring throw, and the whole load is
              	// abandoned.
              	final String dn = ac.substring(0, ac.indexOf("@"));

              	RosterItem r = new RosterItem(ac, dn, "none", "none", 0, null);
              	r.setNote(dis.readUTF());

        		// The lookup runs for each item; items already in the roster are kept only in the
        		// stale list.
        		if(SessionController.findContact(ac) == null) {
        			notInRosterVect.addElement(r); // populate vector
        			raVect.addElement(r); // populate vector
        		} else {
        			raVect.addElement(r); // populate vector
        		}	                		                                   	 
          	}

          	if(raVect != null) {
          		SessionController.setStaleItems(raVect);
          	}                    
          	if(notInRosterVect != null) {
          		SessionController.setSuggestedItems(notInRosterVect);
          	}
        } catch(RecordStoreNotFoundException rsnfe) {
            // nothing stored yet
      	} catch (Throwable t) {
        	ErrorHandler.logThrowable(t,"Database.readFriendFinderSuggestedContacts()");      
      	} finally {
            if(recordEnum != null) {
                recordEnum.destroy();
            }
            
            try {
                if(dis != null) dis.close();
            } catch(Exception e) {}
            try {
                if(bais != null) bais.close();
            } catch(Exception e) {}
            try {
                if(rstore != null) rstore.closeRecordStore();
            } catch(RecordStoreException rse) {}

            rstore = null;
            recordEnum = null;
            
            bais = null;
            dis = null;
            
            data = null;          
      	}
  	}
    
    /**
     * Remove the stored splash message
     */
    public static synchronized void clearSplashMessage() {
        // Removes the stored splash text; splashMessage and splashMessageTime in memory are not
        // changed.
        clearRecordStore("NSplashMsg");
    }

    /**
     * Save the splash message
     */
    public static synchronized boolean saveSplashMessage() {
        // no message, nothing to save...
        if (splashMessage == null) {
            return false;
        }

    	RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte [] data = null;

        boolean result = false;

        try {
            // The store is cleared before writing, so a failed write leaves no splash message
            // stored.
            clearRecordStore("NSplashMsg");

            rstore = RecordStore.openRecordStore("NSplashMsg", true);
            baos = null;
            dos = null;
            data = null;

            // Output a new ByteArrayOutputStream to save the object data
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // The save time is stamped into the shared field as well as written as the first value
            // of the record.
            splashMessageTime = System.currentTimeMillis();
            dos.writeLong(splashMessageTime);
            
            dos.writeUTF(splashMessage);

            // Move the data from the ByteArrayOutputStream into a byte array
            dos.flush();
            data = baos.toByteArray();
           
            // Add the byte array to the record store as a new record.
            rstore.addRecord(data,0,data.length);
            result = true;
        } catch(RecordStoreFullException rsfe) {
        	showStorageFullError("Splash message");
        	result = false;
        } catch(Exception e) {
            ErrorHandler.logThrowable(e,"Database.writeSplashMessage()");
            result = false;
        } finally {
            try {
                if(dos != null) dos.close();
                dos = null;
            } catch(Exception e) {}
            try {
                if(baos != null) baos.close();
                baos = null;
            } catch(Exception e) {}
            try {
                if(rstore != null) rstore.closeRecordStore();
            } catch(RecordStoreException rse) {}

            rstore = null;
            baos = null;
            dos = null;
        }

        return result;
    }

    /**
     * Load the splash messagge
     */
    public static synchronized boolean loadSplashMessage() {
        // Open the relevant record store.
        RecordStore rstore = null;

        RecordEnumeration recordEnum = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte [] data = null;

        boolean result = true;

        try {
        	rstore = RecordStore.openRecordStore("NSplashMsg", false);
            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            try {
                if (recordEnum.hasNextElement() == false) {
                    splashImage = null;
                    return false;
                }

                // Get the next buffer of data from the record store and
                // convert it to a DataInputStream object.
                data = recordEnum.nextRecord();
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                try {
                    // Read in the order saveSplashMessage writes: the long time first, then the
                    // text.
                    splashMessageTime = dis.readLong();
                    splashMessage = dis.readUTF();

                    result = true;
                } catch(Exception e) {
                    ErrorHandler.logThrowable(e,"Database.readSplashMessage()");
                    result = false;
                } finally {
                    dis.close();
                    bais.close();
                
                    data = null;
                    bais = null;
                    dis = null;
                }
            } finally {
                recordEnum.destroy();
                recordEnum = null;

            }
        } catch(RecordStoreNotFoundException rsnfe) {
            // no splash message available
            return false;
        } catch (Exception e) {
            ErrorHandler.logThrowable(e,"Database.readSplashMessage()");
            return false;
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
        }

        return result;
    }

    /**
     * Save the splash image
     */
    public static synchronized boolean saveSplashImage(Image img) {
    	RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte [] data = null;

        boolean result = false;

        try {
            // Clearing first means every failure below, including the early return after getRGB,
            // leaves the store empty.
            clearRecordStore("NSplashImage");

            rstore = RecordStore.openRecordStore("NSplashImage", true);

            baos = null;
            dos = null;
            data = null;

            // Output a new ByteArrayOutputStream to save the object data
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            splashImageTime = System.currentTimeMillis();
            dos.writeLong(splashImageTime);
            
            // Only images of the expected size are stored; otherwise just the time is kept
            if(img.getHeight() == ImageConstants.splashImageSize && img.getWidth() == ImageConstants.splashImageSize) { 
                Image image = img;
                int[] rgbData = null;

                int w = (image != null) ? image.getWidth() : 0;
                int h = (image != null) ? image.getHeight() : 0;

                dos.writeInt(w);
                dos.writeInt(h);
      
                if(image != null) {
                    // One int per pixel, row by row with a scan length of w, as loadSplashImage
                    // expects when it rebuilds the image.
                    rgbData = new int[w * h];

                    try {
                        image.getRGB(rgbData, 0, w, 0, 0, w, h);
                    } catch (Exception e) {
                        // The finally block still closes the streams and store before this false
                        // is returned.
                        return false;
                    }

                    for(int i = 0; i < rgbData.length; i++)	 {
                        dos.writeInt(rgbData[i]);
                    }

                    rgbData = null;
                }
            }              

            // Move the data from the ByteArrayOutputStream into a byte array
            dos.flush();
            data = baos.toByteArray();
           
            // Add the byte array to the record store as a new record.
            rstore.addRecord(data,0,data.length);
            result = true;
        } catch(RecordStoreFullException rsfe) {
            showStorageFullError("Splash Image");
        	result = false;
        } catch(Exception e) {
            ErrorHandler.logThrowable(e,"Database.writeSplashImage()");
            result = false;
        } finally {
       		try {
                if(dos != null) dos.close();
                dos = null;
          	} catch(Exception e) {}
          	try {
                if(baos != null) baos.close();
                baos = null;
          	} catch(Exception e) {}
        	try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
            baos = null;
            dos = null;          
        }

        return result;
    }

    /**
     * Load the splash image
     */
    public static synchronized boolean loadSplashImage() {
    	// Open the relevant record store.
        RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte [] data = null;

        boolean result = true;

        try {
        	rstore = RecordStore.openRecordStore("NSplashImage", false);
            recordEnum = rstore.enumerateRecords(null,null,false);

            try {
                if(recordEnum.hasNextElement() == false) {
                    splashImage = null;
                    return false;
                }

                data = recordEnum.nextRecord();
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                try {
                    splashImageTime = dis.readLong();

                    final int w = dis.readInt();
                    final int h = dis.readInt();

                    // Pixels are read in the same row order saveSplashImage wrote them.
                    if(w > 1 && h > 1) {
                        int[] rgbData = new int[w * h];

                        for(int i = 0; i < rgbData.length; i++) {
                            rgbData[i] = dis.readInt();
                        }                              

                        // With processAlpha false, the alpha byte of each pixel is ignored and the
                        // image is fully opaque.
                        splashImage = Image.createRGBImage(rgbData, w, h, false);

                        result = true;
                    }
                } catch(Exception e) {
                    ErrorHandler.logThrowable(e,"Database.readSplashImage()");
                    result = false;
                } finally {
                    dis.close();
                    bais.close();
                
                    data = null;
                    bais = null;
                    dis = null;
                }
            } finally {
                recordEnum.destroy();
                recordEnum = null;
            }
        } catch(RecordStoreNotFoundException rsnfe) {
        	result = false;
        } catch(Exception e) {
            ErrorHandler.logThrowable(e,"Database.readSplashImage()");
            result = false;
        } finally {
            try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
        }

        return result;
    }

    /**
     * Save our avatar together with its hash
     */
    public static synchronized boolean saveAvatar() {
    	String ac = SessionController.getFullAddress();
      	String hash = AppController.getAvatarManager().getAvatarVersion(ac);
      	Image avatar = SessionController.getPresence().getAvatar();

    	RecordStore rstore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte [] data = null;

        boolean result = true;

        try {
            clearRecordStore("NAvatar");

            // This return still passes through the finally, which closes nothing because rstore is
            // still null.
            if(hash == null || ac == null) {
                return true;
            }

            rstore = RecordStore.openRecordStore("NAvatar", true);

            baos = null;
            dos = null;
            data = null;

            // Output a new ByteArrayOutputStream to save the object data
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(ac);
            dos.writeUTF(hash);

            // The width and height are written before the pixels so that loadAvatar can size its
            // pixel array.
            int w = (avatar != null) ? avatar.getWidth() : 0;
            int h = (avatar != null) ? avatar.getHeight() : 0;

            dos.writeInt(w);
            dos.writeInt(h);
      
            if(avatar != null) {
                int[] rgbData = null;
                rgbData = new int[w * h];

                try {
                    avatar.getRGB(rgbData, 0, w, 0, 0, w, h);
                } catch (Exception e) {
                    // The store was already cleared, so this failure leaves no avatar stored.
                    return false;
                }

                for(int i = 0; i < rgbData.length; i++)	 {
                    dos.writeInt(rgbData[i]);
                }

                rgbData = null;
            }

            // Move the data from the ByteArrayOutputStream into a byte array
            dos.flush();
            data = baos.toByteArray();
           
            // Add the byte array to the record store as a new record.
            rstore.addRecord(data,0,data.length);
        } catch(RecordStoreFullException rsfe) {
            showStorageFullError("Avatar");
        	result = false;
        } catch(Exception e) {
            ErrorHandler.logThrowable(e,"Database.writeAvatar()");
            result = false;
        } finally {
       		try {
                if(dos != null) dos.close();
                dos = null;
          	} catch(Exception e) {}
          	try {
                if(baos != null) baos.close();
                baos = null;
          	} catch(Exception e) {}
        	try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

            rstore = null;
            baos = null;
            dos = null;          
        }

        return result;
    }

    /**
     * Load the avatar from the RMS
     */
    public static synchronized boolean loadAvatar() {
    	// Open the relevant record store.
        RecordStore rstore = null;

        RecordEnumeration recordEnum = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte [] data = null;

        boolean result = true;

        try {
        	rstore = RecordStore.openRecordStore("NAvatar", false);
            // Enumerate the records.
            recordEnum = rstore.enumerateRecords(null, null, false);

            try {
                if (recordEnum.hasNextElement() == false) {
                    return true;
                }

                // Get the next buffer of data from the record store and
                // convert it to a DataInputStream object.
                data = recordEnum.nextRecord();
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                try {
                    final String ac = dis.readUTF();

                    // If it's different than ours, then don't load the avatar
                    if(ac.compareTo(SessionController.getFullAddress()) != 0) {
                        return false;
                    }

                    final String hash = dis.readUTF();

                    final int w = dis.readInt();
                    final int h = dis.readInt();

                    // A 0 × 0 size marks a record saved without an image; no image is created and
                    // nothing is cached.
                    if(w > 0 && h > 0) {
                        int[] rgbData = new int[w * h];

                        for(int i = 0; i < rgbData.length; i++) {
                            rgbData[i] = dis.readInt();
                        }

                        final Image avatar = Image.createRGBImage(rgbData, w, h, false);
                        final AvatarManager avm = AppController.getAvatarManager();

                        // All four must be present before the cache and presence are updated, so a
                        // missing AvatarManager leaves both untouched.
                        if(avm != null && ac != null && hash != null && avatar != null) {
                            avm.cacheAvatar(ac, hash, avatar);
                            SessionController.getPresence().setAvatar(avatar);
                        }
                    }
                } catch(Exception e) {
                    ErrorHandler.logThrowable(e,"Database.readAvatar()");
                } finally {
                    dis.close();
                    bais.close();
                
                    data = null;
                    bais = null;
                    dis = null;
                }
            } finally {
                recordEnum.destroy();
                recordEnum = null;

            }
        } catch(RecordStoreNotFoundException rsnfe) {
            // no avatar available
            return false;
        } catch (Exception e) {
            ErrorHandler.logThrowable(e,"Database.readAvatar()");
            return false;
        } finally {
            try {
                if (rstore != null) {
                    rstore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }

            rstore = null;
        }

        return result;
    }	

    /** 
     * Increments the stored ping counter of <code>jid</code> and returns the new value;
     * returns 0 if <code>jid</code> was not stored yet
     */
	public static int incrementPingCount(String jid) {
		// The store is opened with create true, so it exists afterwards even if no jid was ever
		// stored.
		RecordStore rstore = null;

		String [] jids = null;
		int[] counters = null;

		try {
		  	rstore = RecordStore.openRecordStore("NFREPingSessionCntr", true);
		  	RecordEnumeration recordEnum = rstore.enumerateRecords(null, null, false);

		  	byte[] data;
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
		  	try {
				// An empty store leaves jids null, which below is treated the same as having
				// nothing stored.
				if(recordEnum.hasNextElement()) {
					// Get the next buffer of data from the record store and
					// convert it to a DataInputStream object.
					data = recordEnum.nextRecord();
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);

					// Layout written by savePingSession: a count, then a jid and an int counter
					// for each entry.
					int len = dis.readInt();

					jids = new String[len];
					counters = new int[len];

					for(int i = 0; i < len; i++) {
						jids[i] = dis.readUTF();
						counters[i] = dis.readInt();
					}

					bais = null;
					data = null;
					dis = null;
					bais = null;
				}
		  	} finally {
				if(dis != null) {
					dis.close();
					dis = null;
				}

				if(bais != null) {
					bais.close();
					bais = null;
				}

	  			recordEnum.destroy();
				recordEnum = null;
		  	}
      	} catch (Exception e) {
	    	// A read failure is only logged; the lookup and save below still run with whatever was
	    	// read.
	    	ErrorHandler.logThrowable(e, "Database.getFREListCount()");
      	} finally {
            try {
                if(rstore != null) rstore.closeRecordStore();
          	} catch(RecordStoreException rse) {}

          	rstore = null;
      	}

      	int counter = -1;
      	boolean newJid = true;
      	int index = -1;

      	// Finds the stored position of jid. Example: stored ("a", 3) and ("b", 1) with jid "b"
      	// gives index 1 and newJid false. An unknown jid keeps index -1 and newJid true.
      	if (jids != null) {
			for (int i = 0; i < jids.length; i++) {
				if (jids[i].equals(jid)) {
					newJid = false;

					index = i;
					break;
				}
			}
		} else {
			// With nothing stored, index 0 and newJid true make savePingSession write a single new
			// entry.
			index = 0;
			newJid = true;
		}

      	// savePingSession increments counters[index] in place, so it must run before the value is
      	// read below.
      	savePingSession(jids, counters, jid, index, newJid);

      	if (newJid == false) {
			// Reads the counter after the in-place increment, so it returns the new value.
			// Example: "b" with a stored 1 returns 2, and the store now holds 2.
			counter = counters[index];
		} else {
			// A jid not stored before returns 0, even when savePingSession stored it with
			// loginCount as its first counter.
			counter = 0;
		}

      	return counter;
	}

	/**
	 * Rewrites the whole ping store as one record. With no previous list it stores only newJid,
	 * with the current login count as its counter. Otherwise it rewrites every stored entry, adds
	 * 1 to the one at index, and appends newJid with 0 when newJidAdded is true. The increment
	 * changes the caller's counters array, which incrementPingCount relies on.
	 */
	private static void savePingSession(String [] jids, int[] counters, String newJid, int index, boolean newJidAdded) {
	    RecordStore rstore = null;
	    ByteArrayOutputStream baos = null;
	    DataOutputStream dos = null;

	    byte[] data = null;

	    try {
			// Clearing first means a failed write leaves the store empty, and the next call starts
			// over as if nothing were stored.
			clearRecordStore("NFREPingSessionCntr");
			rstore = RecordStore.openRecordStore("NFREPingSessionCntr", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			if (jids == null) { // nothing stored yet
				dos.writeInt(1);
				dos.writeUTF(newJid);
				dos.writeInt(SessionController.getConfig().loginCount);
			} else {
				int numberOfAddresses = jids.length;
				// Example: two stored jids plus a new one give a count of 3, followed by both old
				// entries and the new one.
				numberOfAddresses = newJidAdded ? (numberOfAddresses + 1) : numberOfAddresses;

				dos.writeInt(numberOfAddresses);

				for (int i = 0; i < jids.length; i++) {
					dos.writeUTF(jids[i]);

					// For a new jid, index is -1, so no existing counter is incremented.
					if (i == index) {
						dos.writeInt(++(counters[i]));
					} else {
						dos.writeInt(counters[i]);
					}
				}

				// The new jid goes last with a counter of 0, matching the 0 that
				// incrementPingCount returns for it.
				if (newJidAdded) {
					dos.writeUTF(newJid);
					dos.writeInt(0);
				}
			}

			dos.flush();
			data = baos.toByteArray();
			rstore.addRecord(data, 0, data.length);

			data = null;
	    } catch (Exception e) {
	    	ErrorHandler.logThrowable(e, "Database.saveOnList()");
	    } finally {
			try {
				if (dos != null) {
					dos.close();
				}
				dos = null;
			} catch (Exception e) {
			}

			try {
				if (baos != null) {
					baos.close();
				}
				baos = null;
			} catch (Exception e) {
			}

			try {
				if (rstore != null) {
					rstore.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}

	      	rstore = null;
	      	baos = null;
	      	dos = null;

		    data = null;
	    }
	}
}
