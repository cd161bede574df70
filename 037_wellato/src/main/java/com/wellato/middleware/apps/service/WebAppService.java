/*
 * Spring-managed transactional service that returns a web app's meta file for an app id,
 * delegating the lookup to the injected WebAppDAO.
 */
package com.wellato.middleware.apps.service;

import com.wellato.middleware.apps.jdbc.dao.WebAppDAO;
import com.wellato.middleware.apps.jdbc.model.WebApp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("webAppService")
@Transactional
public class WebAppService {

    @Autowired
    private WebAppDAO webAppDAO;

    public WebAppService() {
    }

    @SuppressWarnings("static-access")
    public WebApp getWebAppMetaFile(String webAppId) {
        return webAppDAO.getWebAppMetaFile(webAppId);
    }
}
