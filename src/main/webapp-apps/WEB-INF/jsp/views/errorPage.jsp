<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The view "views/errorPage" of ErrorController: the error code (also the answer's status) and message it computes. --%>
<% response.setStatus((Integer) request.getAttribute("errorCode")); %>
<!DOCTYPE html>
<html>
<head><title>Error ${errorCode}</title></head>
<body>
<h1>${errorCode}</h1>
<p>${errorMsg}</p>
</body>
</html>
