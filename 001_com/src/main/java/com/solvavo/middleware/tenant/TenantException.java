/*
 * Defines the tenant middleware exception and a helper that turns a failure caught while handling
 * a tenant into one, keeping the cause's own status where it has one.
 */
package com.solvavo.middleware.tenant;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

public class TenantException extends MiddlewareException {

  private static final long serialVersionUID = 1L;

  public TenantException(Opstatus errorCode, Object... msgParams) {
    super(errorCode, msgParams);
  }

  public TenantException(Throwable e, Opstatus errorCode, Object... msgParams) {
    super(e, errorCode, msgParams);
  }
  /**
   * For subclasses that carry a plain error code and message.
   */
  protected TenantException(String errorCode, String message) {
    super(errorCode, message);
  }

  protected TenantException(String errorCode, String message, Exception rootException) {
    super(errorCode, message, rootException);
  }

  /**
   * Lets the helper reuse a cause's numeric status code; -1 goes to the parent unchanged.
   */
  private TenantException(int code, String errorMsg, Exception e) {
	        super(code, errorMsg, -1, e);

	    }
  /**
   * Always throws: a TenantException cause is rethrown as is; another MiddlewareException cause
   * keeps its code with a TENANT_LOAD_FAILED message naming the tenant; any other cause, including
   * none, becomes TENANT_NOT_EXIST.
   */
  public static void throwTenantException(String tenantId, Exception e) throws TenantException {
	        if (e.getCause() instanceof TenantException) {
	            throw (TenantException) e.getCause();
	        } else if (e.getCause() instanceof MiddlewareException) {
	            MiddlewareException me = (MiddlewareException) e.getCause();
	            String actionErrMsg = Opstatus.TENANT_LOAD_FAILED.getMessage(tenantId, me.getMessage());
	            throw new TenantException(me.getOpstatusCode(), actionErrMsg, e);
	        } else {
	            throw new TenantException(e, Opstatus.TENANT_NOT_EXIST, tenantId);
	        }
	    } 
}
