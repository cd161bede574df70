<%-- The view "spaiphone/index": the app in the channel spaiphone (its settings: "spaiphone" of webapp_properties). --%>
<%@ page import="com.wellato.web.KonyAppConfig, com.wellato.web.meta.model.CoreProperties" %>
<%
  KonyAppConfig appConfig = (KonyAppConfig) request.getAttribute("konyappconfig");
  CoreProperties channel = appConfig.getMetaConfig().getSpaiphone();
%>
<%@ include file="/WEB-INF/jsp/index.jspf" %>
