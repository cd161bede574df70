<%-- The view "desktopweb/index": the app in the channel desktopweb (its settings: "desktopweb" of webapp_properties). --%>
<%@ page import="com.wellato.web.KonyAppConfig, com.wellato.web.meta.model.CoreProperties" %>
<%
  KonyAppConfig appConfig = (KonyAppConfig) request.getAttribute("konyappconfig");
  CoreProperties channel = appConfig.getMetaConfig().getDesktopweb();
%>
<%@ include file="/WEB-INF/jsp/index.jspf" %>
