package com.mellano.aif.mapping;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.util.ConfigurationHelper;
import com.mellano.config.CNode;

/**
 * DatamapContextInitializer updates DatamapContext at change in AIF
 * configuration.
 */
public class DatamapContextInitializer implements Refreshable
{

  /**
   * Null until the first successful initialization; afterwards it holds the configuration text
   * last applied.
   */
  protected String previousCont = null;


  /**
   * This method refreshes DatamapContext in configuration update.
   * If optimization is tried and content of DatamapContext configuration
   * node is not changed DatamapContext refreshes will be omitted.
   * @param aifRoot - root AIF configuration node
   * @see Refreshable#read(CNode)
   */
  public void read(CNode aifRoot)
  {
    Logger logger = Logger.getLogger(this.getClass().getName());
    String newcont = null,
           oldcont = null;

    // When optimization is off, newcont stays null and null is stored as the previous content.
    boolean optimize = tryToOptimize();
    if (optimize)
    {
      newcont = fetchContent(aifRoot);
      oldcont = getPreviousContent();
      // On the first refresh oldcont is null, so initialization always runs. fetchContent returns
      // "" on any failure, so two failed fetches compare equal and the refresh is skipped.
      if (newcont == oldcont ||
          newcont.equals(oldcont))
      {
        logger.log(LogLevel.INFO, LStr.make("msgDMinitOmitted"));
        return;
      }
    }

    DatamapContext.initialize(aifRoot);
    // Stored only after initialize returns, so a failed initialization is retried on the next
    // refresh.
    setNewContent(newcont);

    logger.log(LogLevel.INFO, LStr.make("msgDMinit"));
  }


  /**
   * This method evaluates if refresh optimization should be tried,
   * i.e. if the content is compared before refreshing.
   * @return true if optimization should be tried
   */
  protected boolean tryToOptimize()
  {
    // Subclasses may return false to re-initialize on every refresh.
    return true;
  }


  /**
   * This method returns previously fetched content if available.
   * @return String with previously fetched content
   */
  protected String getPreviousContent()
  {
    return previousCont;
  }


  /**
   * This method stores content into previousCont field used
   * for comparison on refresh.
   * @param newContent String with content to store
   */
  protected void setNewContent(String newContent)
  {
    previousCont = newContent;
  }


  /**
   * This method fetches content from aifRoot for further
   * comparison (refresh optimization) and returns this content.
   * This method never throws exceptions.
   * @param root CNode with root configuration node
   * @return fetched content or empty String on exception
   */
  protected String fetchContent(CNode root)
  {
    // Returned unchanged when reading or converting the node fails.
    String cont = "";
    try
    {
      // A null root passes a null node to ConfigurationHelper; any Throwable raised there is
      // swallowed.
      CNode mapsNode = (root == null ? null :
        root.getNode(DatamapContext.DATAMAPCTX_NODE));
      cont = ConfigurationHelper.toString(mapsNode);
    }catch(Throwable th)
    {
    }

    return (cont);
  }
}
