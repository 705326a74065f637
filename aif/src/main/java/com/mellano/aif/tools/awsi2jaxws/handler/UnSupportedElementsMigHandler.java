/*
 * Checks a web-service descriptor for settings that the JAX-WS migration cannot carry over. handle
 * tests the style, header, application id, impl writer, impl factory, no-nillable flag and
 * callback in turn, and passes each hit to handleUnSupportedElement. That method uses the
 * inherited ignoreUnsupportedMigration flag to either log a warning and continue, or log an error
 * and abort with a fatal exception.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationFatalException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

public class UnSupportedElementsMigHandler extends MigHandler {

    /**
     * Holds the descriptor given to the constructor so that handle can read it.
     */
    private WSDescriptor wsDesc = null;

    /** A Regular migration handler Constructor
     */
    public UnSupportedElementsMigHandler(
            WSDescriptor ws_desriptor, Reporter reoprter, FileRepository rep, ModelObject source) {
        super(ws_desriptor, reoprter, rep, source);
        wsDesc = ws_desriptor;
    }

    public void handle()throws AwsiMigrationException {

        WSDescriptor.WSstyle wsStyle = wsDesc.getWSstyle();
        //	The rpc-encoded style is not supported by JAX-WS
        if(wsStyle != null && wsStyle.getStyle().equalsIgnoreCase("rpc-encoded")){
            handleUnSupportedElement("actionWsStyleMig" , "warnUnSupportedElementWsStyle");
            //      Warn that overloaded methods may need to be renamed.
            String action = LStr.make("actionWsStyleMig").toString();
            String msg = LStr.make("warnUnSupportedElementRenameOverLoadedNote").toString();
            reportMessage(Message.Level.Warning, action, msg);
        }
        if (this.wsDesc.getHeader() != null) {
            handleUnSupportedElement("actionHeaderClassMig",
                    "warnUnSupportedElementCHeader");
        }
        if (this.wsDesc.getApplicationId() != null) {
            handleUnSupportedElement("actionAppId",
                    "warnUnSupportedElementAppId");
        }
        if (this.wsDesc.getImplWriter() != null) {
            handleUnSupportedElement("actionImplWriter",
                    "warnUnSupportedElementImplWriter");
        }
        if (this.wsDesc.getImplFactory() != null) {
            handleUnSupportedElement("actionImplFactory",
                    "warnUnSupportedElementImplFactory");
        }
        if (this.wsDesc.isNoNillable()) {
            handleUnSupportedElement("actionNoNillable",
                    "warnUnSupportedElementNoNillable");
        }
        if( this.wsDesc.hasCallback()) {
            handleUnSupportedElement("actionInvocationStyleMig",
                    "warnUnSupportedElementCallback");

        }

    }


    /**
     * Both arguments are message keys that LStr resolves to text before reporting.
     */
    private void handleUnSupportedElement(String actionStr, String msgStr) throws AwsiMigrationFatalException {
        String action = LStr.make(actionStr).toString();
        String msg = LStr.make(msgStr).toString();
        if(ignoreUnsupportedMigration) {
            reportMessage(Message.Level.Warning, action, msg);
        }else {
            reportMessage(Message.Level.Error, action, msg);
            // Throwing ends handle at the first unsupported element, so later checks are neither
            // run nor reported.
            throw new AwsiMigrationFatalException(msg);
        }

    }

    public String getActionDesc() {
        return null;
    }

    /**
     * Returns null for every level, as getActionDesc does.
     */
    @Override
    public String getActionDetailDesc(Message.Level level) {
        return null;
    }

}
