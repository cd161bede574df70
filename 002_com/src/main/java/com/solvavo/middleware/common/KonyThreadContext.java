package com.solvavo.middleware.common;

import com.solvavo.middleware.dataobject.DomainTenantMapper;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;

/**
 * Custom thread context to save any thread variables and there by avoiding too much of thread local usage
 *
 */
public class KonyThreadContext {

	private DomainTenantMapper domainTenantMapper;
	private String requestId;
	private MBAASGateWayWrapper mbaasGateWayWrapper;
	private KonyThreadContext(){};
	
	public static KonyThreadContext getInstance(){
		KonyThreadContext konyThreadContext = KonyThreadLocal.getKonyThreadContext();
		if(null == konyThreadContext ){
			konyThreadContext = new KonyThreadContext();
			KonyThreadLocal.setKonyThreadContext(konyThreadContext);
		}
		return konyThreadContext;
	}
	/**
	 * @return the domainTenantMapper
	 */
	public DomainTenantMapper getDomainTenantMapper() {
		return domainTenantMapper;
	}
	/**
	 * @param domainTenantMapper the domainTenantMapper to set
	 */
	public void setDomainTenantMapper(DomainTenantMapper domainTenantMapper) {
		this.domainTenantMapper = domainTenantMapper;
	}
	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}
	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

    public MBAASGateWayWrapper getMbaasGateWayWrapper() {
        return mbaasGateWayWrapper;
    }

    public void setMbaasGateWayWrapper(MBAASGateWayWrapper mbaasGateWayWrapper) {
        this.mbaasGateWayWrapper = mbaasGateWayWrapper;
    }

    public static void remove() {
        KonyThreadLocal.removekonyThreadContext();
    }
	
}
