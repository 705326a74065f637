/* Stand-in for the maker's library mellano.tools.generators.templateEngine (not the real product): written from how AIF calls it. */
package mellano.tools.generators.templateEngine;

/**
 * Thrown when a template cannot be found, parsed or processed, or its output cannot be written.
 */
public class TemplateEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateEngineException(String message) {
        super(message);
    }

    public TemplateEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public TemplateEngineException(Throwable cause) {
        super(cause);
    }
}
