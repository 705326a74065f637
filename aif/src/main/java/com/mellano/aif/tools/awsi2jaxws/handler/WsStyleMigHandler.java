/*
 * Copies the web-service style from the descriptor onto the wsStyle attribute of a JAX-WS artifact
 * and reports the outcome. handle() resolves the style, falling back to Document/Literal/Wrapped,
 * and writes it through setAttributeWithOverride. It reports an applied action on success, or a
 * required action when generation fails.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

public class WsStyleMigHandler extends MigHandler {


	private final String WS_STYLE_ATTR_NAME = "wsStyle";
	/**
	 * Target artifact. handle() dereferences it without a check, so the constructor must receive a
	 * non-null artifact.
	 */
	private Artifact m_jaxwsArtf = null;
	
	public WsStyleMigHandler(WSDescriptor ws_desriptor, Reporter reporter, FileRepository rep, Artifact artf, Interface intf) {
		super(ws_desriptor, reporter, rep, intf);
		m_jaxwsArtf = artf;
	}
	
	@Override
	public void handle() throws AwsiMigrationException {
		String wsDescWsStyle = null;
        Attribute attr = null;
        
        // A missing descriptor and a descriptor without a style both give null here, and the next
        // step replaces that null with the default.
        wsDescWsStyle = (m_WsDescriptor==null||m_WsDescriptor.getWSstyle()==null)?null:m_WsDescriptor.getWSstyle().getStyle();
        
		// A missing style defaults to Document/Literal/Wrapped.
        if(wsDescWsStyle == null) wsDescWsStyle = WSDescriptor.WSstyle.DOC_LITERAL_WRAP.getStyle();
        attr = m_jaxwsArtf.getAttribute(WS_STYLE_ATTR_NAME);
        try
        {
        	// An artifact without a wsStyle attribute is left untouched and nothing is reported
        	// for it.
        	if(attr != null)
        	{
        		setAttributeWithOverride(attr, wsDescWsStyle);
        		reportMessage(Message.Level.AppliedAction);
        	}
        }
        catch(AIFGenerationException e)
        {
        	// The failure is not rethrown; instead the developer is told to make the change by
        	// hand.
        	reportMessage(Message.Level.RequiredAction);
        }
	}

	@Override
	public String getActionDesc() {
		return LStr.make("actionWsStyleMig").toString();
	}
	
	@Override
	public String getActionDetailDesc(Message.Level level) {
		if(level==Message.Level.AppliedAction) return LStr.make("appliedActionWsStyleMigDetailed").toString();
		return LStr.make("requiredActionWsStyleMigDetailed").toString();
	}

}
