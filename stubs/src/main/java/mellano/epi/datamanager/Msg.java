/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages of the data manager. {@code Msg.def.get(key, args)} formats a message.
 */
public final class Msg {

    public static final String expNoSuchVMMethodCN = "expNoSuchVMMethod";
    public static final String expNoDataMapCN = "expNoDataMap";
    public static final String expClassNotFoundCN = "expClassNotFound";
    public static final String expNoApplierCN = "expNoApplier";
    public static final String expBadApplierCN = "expBadApplier";
    public static final String expWrongDirectionCN = "expWrongDirection";
    public static final String expNotMappableCN = "expNotMappable";
    public static final String expMappingFailedCN = "expMappingFailed";
    public static final String expCannotCreateCN = "expCannotCreate";
    public static final String expNoPkMapCN = "expNoPkMap";
    public static final String expReadXmlCN = "expReadXml";
    public static final String expValidationCN = "expValidation";
    public static final String wrnSkipDataMapCN = "wrnSkipDataMap";

    private static final Map<String, String> s_texts = new HashMap<String, String>();

    static {
        s_texts.put(expNoSuchVMMethodCN, "The applier class has no value map method with this index.");
        s_texts.put(expNoDataMapCN, "The data map \"{0}\" is not loaded.");
        s_texts.put(expClassNotFoundCN, "The class \"{1}\" of the data map \"{0}\" cannot be loaded.");
        s_texts.put(expNoApplierCN, "The data map \"{0}\" has no applier class; generate it with the data map generator.");
        s_texts.put(expBadApplierCN, "The applier class \"{1}\" of the data map \"{0}\" cannot be created: {2}");
        s_texts.put(expWrongDirectionCN, "The data map \"{0}\" does not map in the direction {1}.");
        s_texts.put(expNotMappableCN, "The data map \"{0}\" cannot map an object of the class {1}.");
        s_texts.put(expMappingFailedCN, "The data map \"{0}\" failed: {1}");
        s_texts.put(expCannotCreateCN, "Cannot create an instance of {0}: {1}");
        s_texts.put(expNoPkMapCN, "No loaded data map with a primary key map maps the class {0}.");
        s_texts.put(expReadXmlCN, "Cannot read the data map file {0}: {1}");
        s_texts.put(expValidationCN, "Validation failed for {0}: {1}");
        s_texts.put(wrnSkipDataMapCN, "Skipping the invalid data map \"{0}\": {1}");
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
