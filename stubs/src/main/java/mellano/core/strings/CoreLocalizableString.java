/* Stand-in for the maker's library mellano.core.strings (not the real product): written from how AIF calls it. */
package mellano.core.strings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message kept as resource bundle name, key and arguments. The key is looked up in the
 * bundle and formatted with {@link MessageFormat}; when the bundle or the key is missing the
 * key followed by the arguments is shown.
 */
public class CoreLocalizableString implements LocalizableString {

    private static final long serialVersionUID = 1L;

    private final String m_bundle;
    private final String m_key;
    private final Object[] m_args;

    public CoreLocalizableString(String bundle, String key, Object[] args) {
        m_bundle = bundle;
        m_key = key;
        m_args = (args == null) ? new Object[0] : args.clone();
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String pattern = lookUp(locale);
        if (pattern == null) {
            return fallback();
        }
        try {
            return new MessageFormat(pattern, locale).format(m_args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private String lookUp(Locale locale) {
        if (m_bundle == null || m_key == null) {
            return null;
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader own = CoreLocalizableString.class.getClassLoader();
        for (ClassLoader loader : new ClassLoader[] {context, own}) {
            if (loader == null) {
                continue;
            }
            try {
                return ResourceBundle.getBundle(m_bundle, locale, loader).getString(m_key);
            } catch (MissingResourceException e) {
                // try the next loader
            }
        }
        return null;
    }

    private String fallback() {
        StringBuilder sb = new StringBuilder(String.valueOf(m_key));
        for (int i = 0; i < m_args.length; i++) {
            sb.append(i == 0 ? ": " : ", ");
            Object arg = m_args[i];
            if (arg instanceof Object[]) {
                sb.append(Arrays.deepToString((Object[]) arg));
            } else {
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
