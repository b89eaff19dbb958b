package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.util.io.Externalizable;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.service.http.HttpContext;

/**
 * <p>
 * This class implements an abstract class for handling the AliasProperties
 * implementations. 
 */
abstract class AliasPropertiesImpl implements AliasProperties, Externalizable {

  /**
   * The alias.
   */
  protected String alias;
  
  /**
   * The resource path.
   */
  protected String resourcePath;
  
  /**
   * The HttpContext implementation.
   */
  protected HttpContext httpCtx;
  
  /**
   * Defines if the security for this alias will be checked.
   */
  protected boolean skipSecurity;
  
  /**
   * The bundle id.
   */
  protected long bId;

  /**
   * Constructor.
   */
  public AliasPropertiesImpl(String alias, String resourcePath, HttpContext context, long bundleId) {
    this.alias = alias;
    this.resourcePath = resourcePath;
    httpCtx = context;
    bId = bundleId;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.http.AliasProperties#getHttpContext()
   */
  public final HttpContext getHttpContext() {
    return httpCtx;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.http.AliasProperties#getBundleId()
   */
  public final long getBundleId() {
    return bId;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.http.AliasProperties#getAlias()
   */
  public final String getAlias() {
    return alias;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.http.AliasProperties#getResourcePath()
   */
  public final String getResourcePath() {
    return resourcePath;
  }

  /**
   * Method for serialization of the AliasPropertiesImpl objects.
   */
  public void writeObject(OutputStream oStream) throws Exception {
    DataOutputStream dos = new DataOutputStream(oStream);

//serialize the data
    dos.writeInt(alias.length());
    dos.writeBytes(alias);
    // A length of -1 marks a null resource path, so a reader must check for -1 before reading any
    // bytes.
    if (resourcePath != null) {
      dos.writeInt(resourcePath.length());
      dos.writeBytes(resourcePath);
    } else {
      dos.writeInt(-1);
    }
    // The bundle id follows both strings. A reader must keep the order: alias, resource path,
    // bundle id. The context and skipSecurity are not written.
    dos.writeLong(bId);
  }

  /**
   * Method for deserialization of the AliasPropertiesImpl objects.
   */
  public void readObject(InputStream is) throws Exception {
  }

  /**
   * Clone method.
   */
  public abstract Object clone();
}
