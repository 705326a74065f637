/* Stand-in for the maker's library mellano.awsi.generator.toJava (not the real product): written from how AIF calls it. */
package mellano.awsi.generator.toJava;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

/**
 * Reads a WSDL document (with the documents and schemas it imports) into a symbol table, and writes the
 * WSDL as read into the output directory, if one is set, under the last segment of its URI.
 */
public class AWSIEmitter {

    /** What run() read: the WSDL definition. */
    public static class SymbolTable {

        private final Definition m_definition;

        SymbolTable(Definition definition) {
            m_definition = definition;
        }

        public Definition getDefinition() {
            return m_definition;
        }
    }

    private String m_outputDir;
    private long m_timeout;
    private SymbolTable m_symbolTable;

    public void setOutputDir(String outputDir) {
        m_outputDir = outputDir;
    }

    /** Longest time run() may take to read the WSDL, in milliseconds; 0 or less: no limit. */
    public void setTimeout(long timeout) {
        m_timeout = timeout;
    }

    /** The symbol table of the last successful run(), or null. */
    public SymbolTable getSymbolTable() {
        return m_symbolTable;
    }

    /**
     * Reads the WSDL at the URI, then writes it to the output directory.
     *
     * @throws WSDLException when it can't be read or parsed
     * @throws IOException when reading takes longer than the timeout, or the copy can't be written
     */
    public void run(String wsdlUri) throws WSDLException, IOException {
        m_symbolTable = null;
        Definition def;
        if (m_timeout <= 0) {
            def = read(wsdlUri);
        } else {
            // a daemon thread: a read stuck on the network must not keep the JVM alive
            FutureTask<Definition> result = new FutureTask<>(() -> read(wsdlUri));
            Thread reader = new Thread(result, "AWSIEmitter " + wsdlUri);
            reader.setDaemon(true);
            reader.start();
            try {
                def = result.get(m_timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new IOException("reading " + wsdlUri + " took longer than " + m_timeout + " ms", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while reading " + wsdlUri, e);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof WSDLException) {
                    throw (WSDLException) e.getCause();
                }
                throw new IOException("cannot read " + wsdlUri, e.getCause());
            } finally {
                result.cancel(true);
            }
        }
        m_symbolTable = new SymbolTable(def);
        if (m_outputDir != null) {
            write(def, wsdlUri);
        }
    }

    private static Definition read(String wsdlUri) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        return reader.readWSDL(wsdlUri);
    }

    private void write(Definition def, String wsdlUri) throws WSDLException, IOException {
        String name = wsdlUri.replace('\\', '/');
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            name = "service.wsdl";
        }
        File dir = new File(m_outputDir);
        Files.createDirectories(dir.toPath());
        try (Writer out = Files.newBufferedWriter(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            WSDLFactory.newInstance().newWSDLWriter().writeWSDL(def, out);
        }
    }
}
