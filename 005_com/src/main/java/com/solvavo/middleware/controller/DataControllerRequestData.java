/*
 * Declares how raw input becomes flat string maps of request parameters. It parses a servlet
 * request for a client ID and prepares inputs for create, get, update and delete from query DTOs;
 * get also takes the request's parameter map.
 */
package com.solvavo.middleware.controller;

import com.wellato.foundation.common.dataaccess.dto.QueryDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

public interface DataControllerRequestData {

    public HashMap<String, String> parseInput(ServletRequest req, String clientID);
    
    public HashMap<String, String> prepareCreateInput(QueryDto queryDto);
    
    public HashMap<String, String> prepareGetInput(Map<String, String[]> parameterMap, SelectQueryDto selectQueryDto);
    
    public HashMap<String, String> prepareUpdateInput(QueryDto queryDto);
    
    public HashMap<String, String> prepareDeleteInput(QueryDto queryDto);

}
