/*
 * Reads and writes an "AuxInterfaces" XML block. build finds that wrapper and passes each
 * "AuxInterface" child to the visitor from getBuilderVisitor. The visitor loads the interface by
 * id, gathers its properties, services, aux operation bindings and generation data into an
 * InterfaceAux tied to this builder's operation, and adds it to a list. buildXml does the reverse
 * for an Interface array, writing the id, any ref properties, services, generation data and aux
 * operations for each interface. AuxOperationBuilder reuses the inherited-operations logic under
 * aux tag names.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.InterfaceAux;
import com.mellano.aif.datamodel.InterfaceRef;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AuxInterfaceBuilder extends DataModelRefBuilder<String, InterfaceRef>  {

  /**
   * Shared by all instances; the visitor logs failures here at WARNING level instead of throwing
   * them.
   */
  private static final Logger m_Log =
    Logger.getLogger(AuxInterfaceBuilder.class.getName());
  /**
   * Passed into every InterfaceAux the visitor builds; stays null when the one-argument
   * constructor is used.
   */
  private Operation m_operation = null;

  public AuxInterfaceBuilder(FileRepository rep, Operation operation) {
    super.setRepository(rep);
    this.m_operation = operation;
  }

  public AuxInterfaceBuilder(FileRepository rep) {
    super.setRepository(rep);
  }


  @Override
  protected BuilderVisitor<String, InterfaceRef> getBuilderVisitor() {
    BuilderVisitor<String, InterfaceRef> auxInterfacesVisitor =
      new BuilderVisitor<String, InterfaceRef>() {

      // Each call of getBuilderVisitor creates a new visitor, so each visitor fills its own result
      // list.
      List<InterfaceRef> auxInterfaces = new ArrayList<InterfaceRef>();

      @Override
      public void build(Element e) {
        if (e == null) {
          return;
        }
        try {
          // Gives "id", the same attribute name that buildXml writes.
          String id = val(e, "Id".toLowerCase());
          PropertiesBuilder propsBuilder = new PropertiesBuilder();
          Properties refProps = propsBuilder.buildProperties(e);

          List<Service> services = buildServices(e);
          GenerationDataBuilder genBuilder =
            new GenerationDataBuilder(getRepository());

          AuxOperationBuilder auxOpBuilder = new AuxOperationBuilder(getRepository());
          // Reads the bindings from this element's "AuxOperations" child; see
          // AuxOperationBuilder.build.
          Map<String, OperationRefPersistant> localBindings = auxOpBuilder.build(e);

          Interface intf = getRepository().loadInterface(id);
          InterfaceAux ref =
            new InterfaceAux(intf , localBindings , m_operation);
          ref.setProperties(refProps);
          // The empty array only fixes the element type; toArray returns a correctly sized Service
          // array.
          ref.setServices(services.toArray(Service.EMPTY_ARRAY));
          GenerationData svcGenData = genBuilder.buildGenerationData(e, ref);
          ref.setGenerationData(svcGenData);
          // The ref is added only as the last step, so an element that fails partway never reaches
          // the list.
          auxInterfaces.add(ref);
        } catch (Exception ex) {
          // The failure is logged, that element is skipped, and the remaining AuxInterface
          // elements are still built.
          m_Log.log(LogLevel.WARNING, ex.getLocalizedMessage());
        }
      }

      private List<Service> buildServices(Element e) {
        DataModelRefBuilder<String, Service> svcBuilder =
          new DataModelRefBuilder<String, Service>() {
            @Override
            protected BuilderVisitor<String, Service> getBuilderVisitor() {
              BuilderVisitor<String, Service> svcVisitor =
                new BuilderVisitor<String, Service>() {
                  List<Service> services = new ArrayList<Service>();
                  ServiceBuilder builder = new ServiceBuilder();

                  @Override
                  public void build(Element e) {
                    // Elements the ServiceBuilder turns into null are dropped rather than added.
                    Service svc = builder.buildService(e);
                    if (svc != null) {
                      services.add(svc);
                    }
                  }

                  @Override
                  public Map<String, Service> getValuesIndex() {
                    // This visitor only collects a list, so asking for a keyed index fails at
                    // once.
                    throw new UnsupportedOperationException();
                  }

                  @Override
                  public List<Service> getValuesList() {
                    return services;
                  }
                };
              return svcVisitor;
            }
          };

        Element svcRoot = e.getChild("Services");
        return svcBuilder.buildList(svcRoot, null);
      }


      @Override
      public Map<String, InterfaceRef> getValuesIndex() {
        throw new UnsupportedOperationException();
      }

      @Override
      public List<InterfaceRef> getValuesList() {
        return auxInterfaces;
      }
    };

    return auxInterfacesVisitor;
  }

  protected List<InterfaceRef> build(Element e) {
    // Look for auxNodes
    Element auxRoot = e.getChild("AuxInterfaces");
    return buildList(auxRoot, "AuxInterface");
  }

  protected Element buildXml(Interface[] interfaces, EncodingTarget target) {
    // Always returned, even for a null or empty array, which yields an empty AuxInterfaces
    // element.
    Element root = new Element("AuxInterfaces");
    if (interfaces != null) {
      for (Interface intf : interfaces) {
        Element intfElement = new Element("AuxInterface");
        intfElement.setAttribute("Id".toLowerCase(), intf.getId());
        // Ref properties are written only for InterfaceRef instances whose properties are
        // non-null.
        if (intf instanceof InterfaceRef){
          Properties refProps = ((InterfaceRef)intf).getRefProperties();
          if (refProps != null){
            PropertiesBuilder refPropsBuilder = new PropertiesBuilder();
            Element auxPropertiesElement = refPropsBuilder.buildXml(refProps);
            intfElement.addContent(auxPropertiesElement);
          }
        }

        // Build the services first.

        intf.setRepository(m_Repository);

        // The Services element is written only when the interface has a services array, which may
        // still be empty.
        if (intf.getServices() != null) {
          ServiceBuilder svcBuilder = new ServiceBuilder();
          Element servicesRoot = new Element("Services");
          for (Service svc : intf.getServices()) {
            servicesRoot.addContent(svcBuilder.buildXml(svc, target));
          }

          intfElement.addContent(servicesRoot);
        }

        if (intf.getGenerationData() != null){
          GenerationDataBuilder genBuilder = new GenerationDataBuilder(getRepository());
          try {
            intfElement.addContent(genBuilder.buildXml(intf.getGenerationData()));
          }
          catch (AIFGenerationException e) {
            e.printStackTrace();
          }
        }

        Operation[] opers = null;
        opers = intf.getOperations(false);

        // The AuxOperations content is added only when getOperations returns a non-null array.
        if (opers != null) {
          AuxOperationBuilder opBuilder = new AuxOperationBuilder(getRepository());
          intfElement.addContent(opBuilder.buildXml(opers, target));
        }

        root.addContent(intfElement);
      }

    }
    return root;
  }


  /**
   * Builder for aux operations.
   */
  protected static class AuxOperationBuilder extends InheritedOperationsBuilder
  {

    public AuxOperationBuilder(FileRepository rep) {super(rep);}

    @Override
    protected String getOperationAttribute() {
      // Operations are keyed by the lowercase "name" attribute.
      return "Name".toLowerCase();
    }

    @Override
    protected String getOperationsTag() {
      return "AuxOperations";
    }

    @Override
    protected String getOperationTag() {
      return "AuxOperation";
    }

    @Override
    public Map<String, OperationRefPersistant> build(Element e) {
      // The parent builder receives the "AuxOperations" wrapper itself, not the AuxInterface
      // element that was passed in.
      Element operationsRoot = e.getChild(getOperationsTag());
      return super.build(operationsRoot);
    }
  }
}
