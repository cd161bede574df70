<%-- The view "spaandroid/index": the app in the channel spaandroid (its settings: "spaandroid" of webapp_properties). --%>
<%@ page import="com.wellato.web.KonyAppConfig, com.wellato.web.meta.model.CoreProperties" %>
<%
  KonyAppConfig appConfig = (KonyAppConfig) request.getAttribute("konyappconfig");
  CoreProperties channel = appConfig.getMetaConfig().getSpaandroid();
%>
<%@ include file="/WEB-INF/jsp/index.jspf" %>
