package eu.velvevo.core.execframe;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;

import javax.servlet.ServletContext;

public interface IExecFrame {

   String getCode();

   IUniverse getUniverse();

   /**
    * Url: protocole + host . Le champ service path doit être utilisé pour l'url de la servlet de service. (cf {@link #buildUrlService(IService)})<br/>
    * Par exemple: http://www.co.aa_{com:80}_{/monContexte}...
    * @return url public ou null si non défini
    */
   String getPublicRootUrl();

   /**
    * @param pService
    * @return url du service ou null si non défini
    */
   String buildUrlService(IService pService);

   /**
    * Implemented by frames that configure the servlet context themselves, for example to register
    * their own servlet.
    */
   interface IExecFrame4ServletContext extends IExecFrame {
      void configureServletContext(ServletContext pServletContext);
   }

   /**
    * Implemented by frames whose parameters are read by the returned SAX fragment handler.
    */
   interface IExecFrameInternal extends IExecFrame {
      FragmentSaxHandlerBase injectParams();
   }

}
