/*
 * OSGi service factory that gives each requesting bundle its own FiltersManagerImpl and closes
 * that bundle's filters on unget, while dispatch forwards requests to the static
 * FiltersManagerImpl dispatcher; the constructor initializes that static state first.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

class FiltersFactory implements ServiceFactory, Filters {

  FiltersFactory() {
super();
FiltersManagerImpl.init();
  }

  public Object getService(Bundle bundle, ServiceRegistration registration) {
return new FiltersManagerImpl(bundle);
  }

  public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
FiltersManagerImpl.close(bundle);
  }

  public void dispatch(HttpServletRequestImpl httpReq, HttpServletResponseImpl httpResp) throws IOException, ServletException {
FiltersManagerImpl.dispatch(httpReq, httpResp);
  }
}
