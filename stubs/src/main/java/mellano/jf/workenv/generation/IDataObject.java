/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation;

import java.util.Map;

/**
 * The data a product is generated from: a name (the model object's) and the template data model.
 */
public interface IDataObject {

    String getName();

    /** @return the data model: the root names templates and generators see, with their values. */
    Map<String, Object> getData();
}
