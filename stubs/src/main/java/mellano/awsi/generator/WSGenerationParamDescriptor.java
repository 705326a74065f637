/* Stand-in for the maker's library mellano.awsi.generator (the AWSI generator's parameters; not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * What one run of {@link WSBuilder} does, as given on its command line or set by a caller of
 * {@link WSBuilder#generate(WSGenerationParamDescriptor)}.
 * <ul>
 * <li>A client from a WSDL: {@link #setWsdlLocation wsdl location} (-w), with the {@link #setOutputJar jar} of the
 * compiled classes (-o), the {@link #setOutputDir folder} of the Java sources (-d) and the
 * {@link #setNoWrap no-wrap} flag (-nw: document/literal operations keep their wrapper elements as one
 * parameter).</li>
 * <li>A WSDL from an AWSI service descriptor: {@link #setDescriptorFile descriptor} (-r), written into the
 * {@link #setOutputDir folder} (-d); unless {@link #setWsdlOnly WSDL only} (-wo), the client of that WSDL is
 * generated too when a jar (-o) is given.</li>
 * </ul>
 * {@link #setPackageName} (-p) puts every generated class of a client into one package instead of the packages
 * derived from the XML namespaces.
 */
public class WSGenerationParamDescriptor {

    private String m_wsdlLocation;
    private String m_outputJar;
    private String m_outputDir;
    private boolean m_noWrap;
    private String m_descriptorFile;
    private boolean m_wsdlOnly;
    private String m_packageName;

    /** The WSDL to generate a client for: a file path or a URL. */
    public String getWsdlLocation() {
        return m_wsdlLocation;
    }

    public void setWsdlLocation(String wsdlLocation) {
        m_wsdlLocation = wsdlLocation;
    }

    /** The jar the compiled client classes are written to; null: the classes go beside the sources. */
    public String getOutputJar() {
        return m_outputJar;
    }

    public void setOutputJar(String outputJar) {
        m_outputJar = outputJar;
    }

    /** The folder of the generated Java sources (client) or of the generated WSDL (descriptor). */
    public String getOutputDir() {
        return m_outputDir;
    }

    public void setOutputDir(String outputDir) {
        m_outputDir = outputDir;
    }

    /** True: document/literal operations are not unwrapped. */
    public boolean isNoWrap() {
        return m_noWrap;
    }

    public void setNoWrap(boolean noWrap) {
        m_noWrap = noWrap;
    }

    /** The AWSI service descriptor ({@link WSDescriptor}) to write a WSDL for. */
    public String getDescriptorFile() {
        return m_descriptorFile;
    }

    public void setDescriptorFile(String descriptorFile) {
        m_descriptorFile = descriptorFile;
    }

    /** True: from a descriptor, only the WSDL is written. */
    public boolean isWsdlOnly() {
        return m_wsdlOnly;
    }

    public void setWsdlOnly(boolean wsdlOnly) {
        m_wsdlOnly = wsdlOnly;
    }

    /** One package for all generated client classes, or null. */
    public String getPackageName() {
        return m_packageName;
    }

    public void setPackageName(String packageName) {
        m_packageName = packageName;
    }

    public String toString() {
        return "WSGenerationParamDescriptor[wsdl=" + m_wsdlLocation + ", jar=" + m_outputJar + ", dir=" + m_outputDir
                + ", noWrap=" + m_noWrap + ", descriptor=" + m_descriptorFile + ", wsdlOnly=" + m_wsdlOnly
                + ", package=" + m_packageName + "]";
    }
}
