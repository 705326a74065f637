package com.mellano.aif.provider.soap.soapinvoke;

import mellano.awsi.wstunneling.TargetConnectionInvoker;
import mellano.awsi.wstunneling.server.J2EEContainerAwsiServletInvoker;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.consumer.CustomAdapter;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.provider.soap.AifSoapEnabledOperationMessageBean;
import com.mellano.aif.provider.soap.SoapRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom adapter associated with operation that invokes SOAP service.
 */
public class SynchSoapInvokerCustomAdapter extends CustomAdapter implements SoapInvokerAdaptor {

    /**
     * Submit SOAP requests to the container for processing
     *
     * @param session The session
     * @param inputs  The inputs
     * @param results The results
     * @throws Exception
     */
    public void execute(CoreSession session, OperationInputs inputs, OperationResults results)
            throws Exception {

        // Unpack the inputs payload
        SoapInvokeExecuteInputs execInputs = (SoapInvokeExecuteInputs) inputs;
        SoapRequest req = execInputs.getRequest();
        if(req==null) {
            throw new CoreRuntimeException(LStr.make("expSoapRequestMissing"));
        }

        // Invoke the target adaptor
        String respbody = _execute(req);

        // Set the results
        SoapInvokeExecuteResults execResults = (SoapInvokeExecuteResults) results;
        execResults.setResponse(respbody);
    }

    /**
     * This method executes the SOAP request
     * note: this method invokes SOAP call and then waits for reply.
     * So calling this method blocks caller thread until remote soap sevice returns result.
     * @param request input SoapRequest
     * @return the response from the SOAP Service
     * @throws Exception
     */
    protected String _execute(SoapRequest request) throws Exception {
        if(request == null){
            throw new CoreRuntimeException(LStr.make("expSoapRequestMissing"));
        }

        String soapBody = request.getSoapBody();
        // An empty envelope is rejected like a missing one.
        if(soapBody == null || soapBody.length()==0){
            throw new CoreRuntimeException(LStr.make("expSoapEnvelopMissing"));
        }

        //soap action  can be null
        String soapAction = request.getSoapAction();
        if(soapAction==null){
            // The invoker always receives a non-null action.
            soapAction = "";
        }

        // No extra attributes are sent.
        Map<String,String> attributes = new HashMap<String,String>();

        String serviceName = request.getServiceName();

        // The request is sent as UTF-8, and the response below is decoded as UTF-8 too.
        InputStream requestStream = new ByteArrayInputStream(soapBody.getBytes("UTF-8"));

        //ws invoker
        TargetConnectionInvoker wsInvoker = getInvoker();

        InputStream responce = wsInvoker.invokeRequest(serviceName,soapAction,attributes,requestStream);

        //read response as String
        ByteArrayOutputStream sw = new ByteArrayOutputStream();
        // Reads byte by byte until end of stream, so the whole response is held in memory.
        int ch = responce.read();
        while( ch != -1){
            sw.write(ch);
            ch = responce.read();
        }
        String respbody = sw.toString("UTF-8");

        return respbody;

    }

    /**
     * A new invoker is created per call. When JMS message logging is enabled, the logging proxy is
     * used.
     */
    protected TargetConnectionInvoker getInvoker() throws Exception{
        TargetConnectionInvoker wsInvoker = null;


        LifeCycleManager<AifSoapEnabledOperationMessageBean.AifSoapMdbConfiguration> lifeManager = LifeCycleManager.getLifeCycleManager();
        AifSoapEnabledOperationMessageBean.AifSoapMdbConfiguration mdbConfig = lifeManager.getInstance(AifSoapEnabledOperationMessageBean.AifSoapMdbConfiguration.class);
        boolean isdebug = mdbConfig.isLogJmsMessageEnabled();
        wsInvoker = (isdebug)? new ProxyTargetConnectionInvoker() : new J2EEContainerAwsiServletInvoker();
        return wsInvoker;
    }

    protected class ProxyTargetConnectionInvoker implements TargetConnectionInvoker{

        protected TargetConnectionInvoker getTarget() {
            return new J2EEContainerAwsiServletInvoker();
        }

        public InputStream invokeRequest(String svcURI, String soapAction, Map<String,String> attributes, InputStream req)
                throws Exception{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The request stream can be read only once, so it is buffered, printed, and then
            // replayed to the real invoker from the copy.
            int ch = req.read();
            while( ch != -1){
                baos.write(ch);
                ch = req.read();
            }
            System.out.println("--start--");
            System.out.println(">>>request url: "+svcURI);
            System.out.println(">request body:");
            // Printed with the platform default charset.
            System.out.println(baos.toString());
            InputStream resp = null;
            InputStream _is = new ByteArrayInputStream( baos.toByteArray() );
            //this is ws invoker that delegates real call
            TargetConnectionInvoker target = getTarget();
            resp = target.invokeRequest( svcURI , soapAction, attributes,  _is);

            // The response is buffered the same way so it can be printed and still returned in
            // full.
            baos = new ByteArrayOutputStream();
            ch = resp.read();
            while( ch != -1){
                baos.write(ch);
                ch = resp.read();
            }
            System.out.println(">response: ");
            System.out.println(baos.toString());
            System.out.println("--end--");


            return new ByteArrayInputStream( baos.toByteArray() );
        }

    }
}
