/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.mapping;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages of the data mapper. {@code Msg.def.get(key, args)} formats a message.
 */
public final class Msg {

    public static final String expCoreExprUnknownCN = "expCoreExprUnknown";
    public static final String expXmlNotFoundCN = "expXmlNotFound";
    public static final String expNoDataMapCN = "expNoDataMap";
    public static final String expNoMatchingMapCN = "expNoMatchingMap";
    public static final String expMappingErrorCN = "expMappingError";
    public static final String expDataPathCN = "expDataPath";
    public static final String msgUserInfoCN = "msgUserInfo";
    public static final String wrnXmlNotFoundCN = "wrnXmlNotFound";

    private static final Map<String, String> s_texts = new HashMap<String, String>();

    static {
        s_texts.put(expCoreExprUnknownCN, "The expression \"{0}\" gave an unknown value.");
        s_texts.put(expXmlNotFoundCN, "The data map file {0} cannot be found.");
        s_texts.put(expNoDataMapCN, "The data map \"{0}\" is not loaded.");
        s_texts.put(expNoMatchingMapCN, "There is no single loaded data map for {0}.");
        s_texts.put(expMappingErrorCN, "Mapping failed: {0}");
        s_texts.put(expDataPathCN, "Cannot write the data path \"{0}\" of {1}: {2}");
        s_texts.put(msgUserInfoCN, "USERINFO: {0}");
        s_texts.put(wrnXmlNotFoundCN, "The data map file {0} cannot be found and is ignored.");
    }

    /** The default message set. */
    public static final Msg def = new Msg();

    private Msg() {
    }

    /** The message for the key with the arguments filled in ({0}, {1}, ...). */
    public String get(String key, Object... args) {
        String text = s_texts.get(key);
        if (text == null) {
            return key;
        }
        return new MessageFormat(text).format(args);
    }
}
