package com.mellano.aif.configuration;

import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 *  Stores configuration data in the Properties file.
 *  
 *     Provide limited read-write functionality for every property.
 *  
 *   The last modification time of the properties file is checked when values are get / set,
 *   so updates of the file made by another instance are picked up.
 */
public class AifFileConfigurationAdapter extends AifNonpersistentConfigurationAdapter {
    
    public static void setUpdateVerificationPeriodity(long timeout) {
        // Per-thread setting. Threads that never set it use the initial value 0, which means
        // checking on every access.
        isUpdatePeriodity.set(new Long(timeout));
    }
    public static long getUpdateVerificationPeriodity() {
        Long timeoutL = isUpdatePeriodity.get();
        long val = timeoutL != null ? timeoutL.longValue() : 0L;
        return val;
    }

    /**  
    * Basic constructor. Do nothing. 
    */
    public AifFileConfigurationAdapter() {
        super();
    }

    /** Set source properties file
     * @param sourceURI -- mandatory, not null, properties file location in format file:/// or platform specific
     */
    @Override
    public void setSource(String sourceURI) throws IOException, Exception {
        if (sourceURI == null) {
            throw new IllegalArgumentException("Null source URI");
        }
        // file:/ URIs go through URI, so escapes are decoded. Any other string is taken as a plain
        // path.
        if (sourceURI.startsWith("file:/")) {
            URI uri = new URI(sourceURI);
            URL url = uri.toURL();
            source = new File(uri.getPath());
        } else {
            source = new File(sourceURI);
        }
        
        source = source.getCanonicalFile();
        
        // Resets the timestamp to unknown so the refresh below reloads regardless of isUpdated.
        markUpdated(false);

        synchronized (props) {
            props.clear();
            if (!source.exists()) {
                createSourceFile();
                // A newly created file is written with the just-cleared, empty property set.
                store();
            } else {
                refresh();
            }            
        }
        markUpdated();
    }

    /**
     * Re-load properties file and update internal properties if the file has changed.
     * Creates the file if it is missing.
     * @exception IOException if file cannot be accessed
     */
    @Override
    public void refresh() throws IOException, Exception {
        if (source == null) {
            return;
        }
        // Returns early when the file exists, has a known timestamp and isUpdated reports no
        // change. Past this point updated is always false.
        boolean updated = source.exists() && sourceLastModified != -1L && isUpdated();
        if (updated) {
            return;
        }
        synchronized (props) {
            if (!source.exists()) {
                props.clear();
                createSourceFile();
            }
            if (source.exists() && !updated) {
                // Cleared before loading so that keys removed from the file also disappear from
                // memory.
                props.clear();
                InputStream is = null;
                try {
                    is = new BufferedInputStream(new FileInputStream(source));
                    Properties _props = new Properties();
                    _props.load(is);
                    Iterator<Map.Entry<Object, Object>> itr = _props.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<Object, Object> entry = itr.next();
                        String key = (String) entry.getKey();
                        String val = (String) entry.getValue();
                        props.put(key, val);
                    }
                    markUpdated();                                        
                } finally {
                    try {
                        is.close();
                    } catch (Throwable tth){}
                }
            }
        }
    }

    // --- INTERNAL ---------------------------------------------------------

    /**
     * Prepare source file
     * @throws IOException
     */
    private void createSourceFile() throws IOException, Exception {
        if (source != null) {
            File dir = source.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            source.createNewFile();
            markUpdated();
        }
    }

    /**
     * Return true if source file is available for writing.
     */
    protected boolean isWriteable() {
        return source != null && source.canWrite();
    }

    /**
     * @return true if  source file is not modified since last read.
     */
    protected boolean isUpdated() {
        long now = System.currentTimeMillis();
        long since = now - lastIsUpdateVerification;
        long freq = AifFileConfigurationAdapter.getUpdateVerificationPeriodity();
        // NEVER_EXPIRES means the file is never re-checked. A positive period skips the disk check
        // while fewer milliseconds than the period have passed since the last call. For example,
        // with a period of 500 and a last call 200 ms ago, this returns true without a stat. 0
        // compares timestamps on every call.
        boolean res = freq == NEVER_EXPIRES;
        if (!res) {
            res = freq > 0L && freq > since;
        }
        if (!res) {
            res = source.lastModified() == sourceLastModified;
        }
        // The timer restarts on every call, so the period counts from the last call rather than
        // from the last file check.
        lastIsUpdateVerification = now;
        return res;
    }

    /**
     * Remember the current modification time of the source file.
     */
    protected void markUpdated() {
        markUpdated(true);
    }

    /**
     * Remember the current modification time of the source file, or reset it to unknown
     * @param updated
     */
    protected void markUpdated(boolean updated) {
        long lastUpdate = updated ? source.lastModified() : -1L;
        sourceLastModified = lastUpdate;
    }

    /**
     * Store values of configuration (in-memory) to the properties file.
     */
    protected synchronized void store() throws IOException {
        RandomAccessFile propsFile = null;
        FileChannel channel = null;
        FileLock lock = null;
        // Timestamp base is the later of now and the file's current mtime. After the write the
        // mtime is set to that base plus the elapsed time. For example, a base of 10,000 ms and
        // 3,000,000 ns elapsed gives 10,003.
        long millisStart = Math.max(System.currentTimeMillis(), source.lastModified());
        long nanoStart = System.nanoTime();
        try {
            //  just sleep enough to make expectation true that sourceFile.lastModified() is changed
            long millis = 0;
            int nanos = 1000;
            try {
                Thread.sleep(millis, nanos);
            } catch (Throwable th) {}
            
            // Serialized in memory first so the file is written with a single channel write while
            // the lock is held.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Properties _props = new Properties();
            _props.putAll(props);
            _props.store(os, "AIF Configurations. Stored : " + new Date().toString());
            byte[] data = os.toByteArray();
            ByteBuffer buff = ByteBuffer.wrap(data);

            propsFile = new RandomAccessFile(source, "rw");
            channel = propsFile.getChannel();
            // Up to 10 tryLock attempts with about 1 ms waits between them. The wait needs the
            // props monitor, hence the synchronized block. If no lock is obtained the method fails
            // with an IOException.
            for (int i = 0; i < 10 && lock == null; i++) {
                lock = channel.tryLock();
                if (lock == null) {
                    try {
                        synchronized (props) {
                            props.wait(1);
                        }
                    } catch (InterruptedException intex) {}            
                }
            }
            if (lock == null) {
                throw new IOException("Failed to attempt lock");
            }
            channel.write(buff);
            // Truncation removes the tail left over when the new content is shorter than the old
            // content.
            channel.truncate(data.length);
        } finally {
            try {
                 if (lock != null) {
                     lock.release();
                 }
            } catch (IOException ioex) {}
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ioex) {}
            try {
                if (propsFile != null)  {
                    propsFile.close();
                    
                    long nanoduration = System.nanoTime() - nanoStart;
                    long newupdatetime = millisStart + nanoduration / 1000000;
                    source.setLastModified(newupdatetime);

                    // Recorded after setting the mtime, so this instance's own write is not taken
                    // as an outside change.
                    markUpdated();
                }
            } catch(IOException ioex) {}
        }
    }

    @Override
    protected ConfigurationItemSupport defaultAccessLevel() {
        return isWriteable() ? ConfigurationItemSupport.ReadWrite : ConfigurationItemSupport.ReadOnly;
    }

    @Override
    protected void update(String key, String value) throws IOException, PropertyVetoException {
        if (!isWriteable()) {
            throw new PropertyVetoException(key + " property is not writeable", null); //  $NON-NLS-1$
        }
        try {
            // Reloads before changing one key and storing the whole map, so values written to the
            // file by another instance are kept.
            refresh();
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        }
        super.update(key, value);
        store();
    }

    @Override
    protected void update(String key, String[] value) throws IOException, PropertyVetoException {
        if (!isWriteable()) {
            throw new PropertyVetoException(key + " property is not writeable", null); //  $NON-NLS-1$
        }
        try {
            refresh();
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        }
        super.update(key, value);
        store();
    }

    @Override
    protected String getValue(String key) {
        try {
            // Read errors are only printed, and the value already in memory is returned.
            refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	    return super.getValue(key);
    }

    @Override
    protected String[] getArrayValue(String key) {
        try {
            refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	    return super.getArrayValue(key);
    }    

    /** Interval when properties file are verified the properties are up-to-date.
     *   o positive value -- milliseconds of inactivity between verification of file 
     *   o 0 -- always
     *   o NEVER_EXPIRES -- never
     */
    public static final long NEVER_EXPIRES = -1L;
    /**
     * Same value as NEVER_EXPIRES.
     */
    public static final long DISABLED = -1L;
    
    /**
     * The source properties file being read or created; null until a source is set.
     */
    protected File source = null;
    /**
     * -1 means the timestamp is unknown, which forces a reload on the next refresh.
     */
    protected long sourceLastModified = -1L;
    protected long lastIsUpdateVerification = -1L;
    protected static ThreadLocal<Long> isUpdatePeriodity = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return new Long(0L);
        }        
    };

}
