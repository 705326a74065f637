/*
 * Generates an XmlAdapter class for each type that the API analyzer flagged with an enum-like
 * hint. handle() reads the EnumLikeHint items from the analyzer, builds one
 * EnumLikeAdapterGenerator that writes to this handler's output directory, and runs it once per
 * hinted item. The current item's API class is kept in the apiClass field. getActionDetailDesc
 * builds its message from that field, so the field must be set before each reportMessage call.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.EnumLikeAdapterGenerator;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.xmladapter.APITypeGenerationWrapper;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.AbstractAPIAnalyzer;
import com.mellano.aif.util.analyzer.PostProcessingContext;
import com.mellano.aif.util.analyzer.PostProcessingHint;
import com.mellano.aif.util.analyzer.hint.EnumLikeHint;

import java.util.List;

/**
 * Migrates Enum like classes
 */
public class EnumLikeMigHandler extends MigHandler 
{
    /**
     * An API analyzer instance
     */
    protected AbstractAPIAnalyzer analyzer;
    
    /**
     * An output directory
     */
    protected String outDir;

    /**
     * An API class that have been analyzed
     */
    protected APIClass apiClass;

    
    /**
     * This sets this class's own outDir field, which hides the base-class outDir; the inherited
     * setOutDir writes the other field and does not change where adapters are generated.
     */
    public EnumLikeMigHandler(WSDescriptor ws_desriptor, Reporter reoprter, FileRepository rep, ModelObject source, AbstractAPIAnalyzer analyzer, String outDir)
    {
        super(ws_desriptor, reoprter, rep, source);    
        
        this.analyzer = analyzer;
        this.outDir = outDir;
    }

    /**
     * Generates an XmlAdapter for every enum like class hinted by the analyzer.
     * @throws AwsiMigrationException 
     */
    @Override
    public void handle() throws AwsiMigrationException
    {
        // double check the analyzer is obtained
        if( (null != analyzer) && (null != analyzer.getPostProcessingHints()) )
        {
            // Hints are keyed by hint class; with no analyzer, no hints or no EnumLike items the
            // method does nothing and reports nothing.
            PostProcessingHint hint = (PostProcessingHint) analyzer.getPostProcessingHints().get(EnumLikeHint.class);
            if( (null != hint) && (null != hint.getHintedItems()) )
            {
                List<PostProcessingContext> postProcessings = hint.getHintedItems();

                GenerationConfiguration conf = new GenerationConfiguration() {

                    @Override
                    public String getOutputDir() 
                    {
                        // The qualified this reads the handler's own outDir field, so the
                        // configuration sees the value given to the constructor.
                        return EnumLikeMigHandler.this.outDir;
                    }

                };
    
                GenerationContext genContext = new GenerationContext(conf);
               
                // One generator serves all items; each item is handed to it through
                // setPostProcessingContext right before generate.
                EnumLikeAdapterGenerator generator = new EnumLikeAdapterGenerator(null, genContext);
                
                for( PostProcessingContext singleProcessing : postProcessings )
                {
                    // Stored before reporting, because getActionDetailDesc reads apiClass to name
                    // the adapter and wrapper classes.
                    apiClass = singleProcessing.getApiClass();
                    generator.setPostProcessingContext(singleProcessing);
                    
                    try
                    {
                        // On success two messages are sent per item: an applied action for the
                        // generated adapter, and a required action asking for the annotation to be
                        // added to the enum source.
                        generator.generate();
                        
                        // report applied action while XmlAdapter class was created
                        reportMessage(Message.Level.AppliedAction);
                        // report required action for annotations introduced to enum source file
                        reportMessage(Message.Level.RequiredAction);
                    }
                    catch(AIFGenerationException ex)
                    {
                        // A failed item is reported as an error with a fixed text, and the loop
                        // goes on with the next item.
                        reportMessage(Message.Level.Error, getActionDesc(), 
                                LStr.make("errMigFailure").toString());
                    }
                }
            }
        }
    }

    @Override
    public String getActionDesc() 
    {
        return LStr.make("actionTypesAnalyzer").toString();
    }

    @Override
    public String getActionDetailDesc(Message.Level level) 
    {
        // Every name below is derived from the wrapper class names of the current apiClass.
        String message = null;
        
        // wrapper class name and XmlAdapter parameters composition
        String sourceTypeName = new APITypeGenerationWrapper(apiClass, 
                null).getWrapperClassNameForImport();
        // With a wrapper class name of Color, these give ColorWrapper, ColorXML and
        // ColorXmlAdapter.
        String wrapperClsName = new APITypeGenerationWrapper(apiClass, 
                null).getWrapperClassName() + "Wrapper";
        String targetTypeName = new APITypeGenerationWrapper(apiClass, 
                null).getWrapperClassName() + "XML";
        String adapterClsName = new APITypeGenerationWrapper(apiClass, 
                null).getWrapperClassName() + "XmlAdapter";
        String anonName = "@XmlJavaTypeAdapter";
        // For that example this yields (value=ColorXmlAdapter.class,type=S.class), where S is the
        // import name from getWrapperClassNameForImport.
        String anonValue = "(value=" + adapterClsName + ".class,type=" 
                + sourceTypeName + ".class)";
        
        // AppliedAction gets the four class names; any other level gets the annotation name, the
        // source type and the annotation value.
        if( level.equals(Message.Level.AppliedAction) )
        {
            Object [] params = {wrapperClsName, adapterClsName, sourceTypeName, targetTypeName};
            message = LStr.make("appliedActionXMLAdapterCreation", params).toString();
        }
        else
        {
            Object [] params = {anonName, sourceTypeName, anonValue};
            message =  LStr.make("requiredActionClassAnnotCreation", params).toString();
        }    
        
        return message;
    }
}
