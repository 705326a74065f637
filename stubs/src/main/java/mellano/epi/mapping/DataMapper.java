/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.mapping;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;

/**
 * The mapping service: loads the data maps and maps objects with them (see {@link DataMap}).
 * <p>
 * Map contexts are named values the generated data map code reads with {@link #getMapContext}.
 * They come from the map given to {@link #setMapContexts} (or to a mapWithContext call) on the
 * current thread; without one, from a Map the session stores under the key
 * "mellano.epi.mapping.DataMapper" ({@link CoreSession#putData}).
 */
public final class DataMapper {

    private static final Logger s_log = Logger.getLogger("mellano.epi.mapping");

    private static volatile CoreSession s_session;
    private static final ThreadLocal<CoreSession> s_current = new ThreadLocal<CoreSession>();
    private static final ThreadLocal<Map<?, ?>> s_contexts = new ThreadLocal<Map<?, ?>>();

    private DataMapper() {
    }

    /** One mapping step that may fail with a DataMapException. */
    private interface Step {
        Object run() throws DataMapException;
    }

    /**
     * Loads the data maps of the object list files (datamaps.xml written by the data map generator),
     * replacing those loaded before. A name is a file path, a class path resource or a URL.
     *
     * @param session the session used when a mapping call gives none
     * @param ignoreUnfoundXml skip (and log) files that cannot be found instead of failing
     * @param skipInvalidDataMaps skip (and log) data maps whose classes cannot be loaded
     * @throws DataMapperException when a file is missing or cannot be read, or a data map is invalid
     */
    public static void initialize(CoreSession session, String[] xmlFiles, boolean ignoreUnfoundXml,
        boolean skipInvalidDataMaps) {
        s_session = session;
        List<URL> urls = new ArrayList<URL>();
        for (String name : xmlFiles) {
            URL url = locate(name);
            if (url != null) {
                urls.add(url);
            } else if (ignoreUnfoundXml) {
                s_log.log(LogLevel.WARNING, Msg.def.get(Msg.wrnXmlNotFoundCN, name));
            } else {
                throw new DataMapperException(Msg.def.get(Msg.expXmlNotFoundCN, name));
            }
        }
        try {
            DataMap.load(urls, skipInvalidDataMaps);
        } catch (DataMapException e) {
            throw new DataMapperException(e.getMessage(), e);
        }
    }

    /** The session of the mapping running on this thread, else the session given to initialize. */
    public static CoreSession getCoreSession() {
        CoreSession session = s_current.get();
        return (session != null) ? session : s_session;
    }

    /** The map context of that name, or null. */
    public static Object getMapContext(String name) {
        Map<?, ?> contexts = s_contexts.get();
        if (contexts == null) {
            CoreSession session = getCoreSession();
            Object stored = (session == null) ? null : session.getData(DataMapper.class.getName());
            contexts = (stored instanceof Map) ? (Map<?, ?>) stored : null;
        }
        return (contexts == null) ? null : contexts.get(name);
    }

    /** Sets the map contexts of this thread; null removes them. */
    public static void setMapContexts(Map<?, ?> contexts) {
        if (contexts == null) {
            s_contexts.remove();
        } else {
            s_contexts.set(contexts);
        }
    }

    /** Maps the input with the data map that maps its class; returns the new target. */
    public static Object map(CoreSession session, Object input) {
        return run(session, () -> (input == null) ? null : matching(input, null).map(input, null, null));
    }

    /** Maps the input into the output with the data map that maps their classes. */
    public static void map(CoreSession session, Object input, Object output) {
        run(session, () -> (input == null) ? output : matching(input, output).map(input, output, null));
    }

    /** Maps the input with the named data map; returns the new target. */
    public static Object map(CoreSession session, String dataMap, Object input) {
        return run(session, () -> named(dataMap).map(input, null, null));
    }

    /** Maps the input into the output with the named data map. */
    public static void map(CoreSession session, String dataMap, Object input, Object output) {
        run(session, () -> named(dataMap).map(input, output, null));
    }

    /** Maps each input with the named data map (see {@link DataMap#mapAll}). */
    public static Object[] map(CoreSession session, String dataMap, Object[] input) {
        return (Object[]) run(session, () -> named(dataMap).mapAll(input));
    }

    /** Like map(session, dataMap, input), with the contexts given for this call. */
    public static Object mapWithContext(CoreSession session, String dataMap, Object input, Map<?, ?> contexts) {
        return withContexts(contexts, () -> map(session, dataMap, input));
    }

    /** Like map(session, dataMap, input, output), with the contexts given for this call. */
    public static void mapWithContext(CoreSession session, String dataMap, Object input, Object output,
        Map<?, ?> contexts) {
        withContexts(contexts, () -> {
            map(session, dataMap, input, output);
            return null;
        });
    }

    /** Like map(session, dataMap, input[]), with the contexts given for this call. */
    public static Object[] mapWithContext(CoreSession session, String dataMap, Object[] input, Map<?, ?> contexts) {
        return (Object[]) withContexts(contexts, () -> map(session, dataMap, input));
    }

    /** Maps the input with the named data map in the direction (used inside another mapping). */
    public static Object submap(String dataMap, Object input, Direction direction) throws DataMapException {
        return require(dataMap).map(input, null, direction);
    }

    /** Maps the input into the output with the named data map in the direction. */
    public static void submap(String dataMap, Object input, Object output, Direction direction)
        throws DataMapException {
        require(dataMap).map(input, output, direction);
    }

    /** Logs the text as user information. */
    public static void trace(String userInfo) {
        s_log.log(LogLevel.INFO, Msg.def.get(Msg.msgUserInfoCN, userInfo));
    }

    // ---- helpers ----

    private static Object run(CoreSession session, Step step) {
        CoreSession previous = s_current.get();
        if (session != null) {
            s_current.set(session);
        }
        try {
            return step.run();
        } catch (DataMapperException e) {
            throw e;
        } catch (DataMapException | RuntimeException e) {
            throw new DataMapperException(Msg.def.get(Msg.expMappingErrorCN, e.getMessage()), e);
        } finally {
            if (previous != null) {
                s_current.set(previous);
            } else {
                s_current.remove();
            }
        }
    }

    private static Object withContexts(Map<?, ?> contexts, java.util.function.Supplier<Object> call) {
        Map<?, ?> previous = s_contexts.get();
        setMapContexts(contexts);
        try {
            return call.get();
        } finally {
            setMapContexts(previous);
        }
    }

    private static DataMap named(String name) {
        DataMap dm = DataMap.find(name);
        if (dm == null) {
            throw new DataMapperException(Msg.def.get(Msg.expNoDataMapCN, name));
        }
        return dm;
    }

    private static DataMap require(String name) throws DataMapException {
        DataMap dm = DataMap.find(name);
        if (dm == null) {
            throw new DataMapException(Msg.def.get(Msg.expNoDataMapCN, name));
        }
        return dm;
    }

    private static DataMap matching(Object input, Object output) {
        DataMap dm = DataMap.findFor(input, output);
        if (dm == null) {
            String what = input.getClass().getName() + ((output == null) ? "" : " -> " + output.getClass().getName());
            throw new DataMapperException(Msg.def.get(Msg.expNoMatchingMapCN, what));
        }
        return dm;
    }

    /** A file, a class path resource or a URL that can be opened; null if none. */
    private static URL locate(String name) {
        try {
            File file = new File(name);
            if (file.isFile()) {
                return file.toURI().toURL();
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = DataMapper.class.getClassLoader();
            }
            URL url = loader.getResource(name.startsWith("/") ? name.substring(1) : name);
            if (url != null) {
                return url;
            }
            url = new URL(name);
            url.openStream().close();
            return url;
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
