/*
 * Counts licence-relevant sessions and keeps a running total in the license_info table.
 * sessionCreated is called once per request. It admits unlimited licences, requests without a
 * session, sessions already flagged as counted, and requests outside the licensed url, but refuses
 * session-bearing requests once currentMaxSessionCount reaches LicenseCheckTask.maxSessions. Each
 * newly counted session bumps the in-memory counter. On every sessionUpdateCount-th session, the
 * method reads the stored encrypted count and timestamp, advances the count by sessionUpdateCount
 * and writes both columns back. All state is static and shared by every request.
 */
package com.solvavo.middleware.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class SessionCounter {
    /**
     * sessionCounter counts new sessions since the last database write, currentMaxSessionCount
     * mirrors the stored total, and timeStamp holds the last stored write time, 0 until the first
     * read.
     */
    private static AtomicLong sessionCounter = new AtomicLong(0);
    private static long currentMaxSessionCount = 0;
    private static long timeStamp = 0l;
    private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(SessionCounter.class);

    public static long getCurrentMaxSessionCount() {
        return currentMaxSessionCount;
    }

    public static void setCurrentMaxSessionCount(long maxSessionCount) {
        SessionCounter.currentMaxSessionCount = maxSessionCount;
    }

    public static boolean sessionCreated(HttpServletRequest request) {

        boolean result = true;

        // -1 marks an unlimited licence, so nothing is counted.
        if (LicenseCheckTask.maxSessions == -1) {
            return result;
        }

        HttpSession session = request.getSession(false);
        // getSession(false) never creates a session, so a request without one is admitted
        // uncounted.
        if (session == null) {
            return true;
        }

        // This is checked before the per-session flag, so once the stored total reaches the limit
        // even sessions that were already counted are refused.
        if (currentMaxSessionCount >= LicenseCheckTask.maxSessions) {
            return false;
        }

        if (session.getAttribute("sessionCountFlag") != null) {
            // This compares against Boolean.TRUE by reference; the flag is stored as Boolean.TRUE
            // below, so values set here match.
            if ((Boolean) session.getAttribute("sessionCountFlag") == Boolean.TRUE) {
                return true;
            }
        }

        // New session started

        String urlCheck = "";

        // serviceID, when present, overrides formID. With neither, urlCheck stays empty, and
        // contains("") is true, so the request is counted.
        urlCheck = request.getParameter("formID") == null ? ""
                : request.getParameter("formID");

        urlCheck = request.getParameter("serviceID") == null ? urlCheck
                : request.getParameter("serviceID");

        // This is a plain substring test. For example, with url "login,home", serviceID "home" is
        // counted and "report" is admitted uncounted; a blank url counts every session.
        if ((LicenseCheckTask.url != null) && (LicenseCheckTask.url.trim().length() != 0)
                && (!LicenseCheckTask.url.contains(urlCheck))) {
            return true;
        }

        // Writing session count flag to the actual session of the current request
        Connection con = null;
        PreparedStatement pstmt = null;
        // The flag is set before the counter and database work, so this session is not counted
        // again even if the write below fails.
        session.setAttribute("sessionCountFlag", Boolean.TRUE);
        LOGGER.debug("Wrriten count to session");

        // The database is used only when the increment reaches a multiple of sessionUpdateCount,
        // for example on every 10th new session with 10; otherwise result stays true.
        if (incrementAndGetSessionCounter(1)) {

            String buff;

            try {

                DataSource ds = LicenseCheckTask.getLicenseDataSource();
                if (ds == null) {
                    // Without a license datasource the request is refused, while the session keeps
                    // its counted flag.
                    return false;
                }
                con = ds.getConnection();
                if (con != null) {
                    LOGGER.info("Successfully validated the license datasource connection");

                    buff = retrieveSqlParam(con, LicenseCheckTask.dependantValue, "session_count_enc");

                    // The decrypted value has the form count%milliseconds, matching what is
                    // written below: index 0 is the total and index 1 is the last write time.
                    String temp = EncryptDecryptText.decryptText(buff);
                    String[] tempArray = temp.split("%");
                    long LastUpdatedTimeStamp = Long.parseLong(tempArray[1]);

                    // The first read in this process adopts the stored timestamp as its baseline.
                    if (timeStamp == 0) {
                        timeStamp = LastUpdatedTimeStamp;
                    }

                    // Reject when the stored timestamp moved forward by more than two weeks

                    if ((LastUpdatedTimeStamp - timeStamp) > 1209600000L) {
                        // Consecutive reads are compared: a stored time 15 days after the last one
                        // gives 1,296,000,000 ms, over the 1,209,600,000 ms limit, and the session
                        // is refused.
                        LOGGER.error("Unable to serve any more requests because license has been tampered with or incorrect.");
                        return false;
                    }

                    // Only a read that passes the check moves the baseline.
                    timeStamp = LastUpdatedTimeStamp;

                    currentMaxSessionCount = Long.parseLong(tempArray[0]);

                    // The total advances by a whole batch: a stored 40 with sessionUpdateCount 10
                    // becomes 50, and the limit check above compares against 50.
                    currentMaxSessionCount += LicenseCheckTask.sessionUpdateCount;

                    Calendar cal = Calendar.getInstance();

                    String SessionCount =
                            String.valueOf(currentMaxSessionCount) + "%"
                                    + String.valueOf(cal.getTimeInMillis());

                    String EncodedBytes = EncryptDecryptText.encryptText(SessionCount);

                    // dependantValue 0 updates the row by app_id; any other value updates it by
                    // client_name.
                    if (LicenseCheckTask.dependantValue == 0) {
                        pstmt =
                                con.prepareStatement("UPDATE license_info " + "SET session_count_plain = ?, session_count_enc=?" + " where app_id = ? ");
                        pstmt.setLong(1, currentMaxSessionCount);
                        pstmt.setString(2, EncodedBytes);
                        pstmt.setString(3, LicenseCheckTask.appID);
                        pstmt.execute();
                    } else {
                        pstmt =
                                con.prepareStatement("UPDATE license_info " + "SET session_count_plain = ?, session_count_enc=?" + " where client_name = ? ");
                        pstmt.setLong(1, currentMaxSessionCount);
                        pstmt.setString(2, EncodedBytes);
                        pstmt.setString(3, LicenseCheckTask.clientName);
                        pstmt.execute();
                    }

                    LOGGER.info("Written sessions the database successfully");
                } else {
                    LOGGER.error("Got a null connection to the license datasource. Unable to serve any requests.");
                    result = false;
                }
            } catch (SQLException e) {
                LOGGER.error("Exception caught. Message :" + e.getMessage(), e);
                // On an SQL or number-parse failure, the batch is added back to the counter that
                // was just reset, so with 10 it goes from 0 to 10 and the next write comes at 20.
                // The request is still admitted.
                sessionCounter.addAndGet(LicenseCheckTask.sessionUpdateCount);
            } catch (NumberFormatException e) {
                LOGGER.error("Exception caught. Message :" + e.getMessage(), e);
                sessionCounter.addAndGet(LicenseCheckTask.sessionUpdateCount);
            } finally {
                // The statement and connection are closed on every path out of the try, including
                // the early returns.
                Closer.closeAllQuietly(pstmt, con);
            }
        }
        return result;
    }

    /**
     * Reads one column of the first license_info row, selected by client_name when dependantValue
     * is 0 and by app_id when it is 1. Any other value, a missing row, an empty column or an SQL
     * error is logged and gives an empty string.
     */
    public static String retrieveSqlParam(Connection con, int dependantValue, String param) {

        ResultSet rs = null;
        PreparedStatement pstmt = null;

        String buff = "";

        try {

            if (dependantValue == 0) {
                pstmt = con.prepareStatement("select * from license_info where client_name = ?");
                pstmt.setString(1, LicenseCheckTask.clientName);
                rs = pstmt.executeQuery();
            } else if (dependantValue == 1) {
                pstmt = con.prepareStatement("select * from license_info where app_id = ?");
                pstmt.setString(1, LicenseCheckTask.appID);
                rs = pstmt.executeQuery();
            }

            if (rs != null && rs.next()) {
                buff = rs.getString(param);
                if (buff == null || buff.length() == 0) {
                    throw new Exception("Session Counter value is not valid");
                }
            } else {
                throw new Exception("Session Counter value is not valid");
            }

        } catch (Exception e) {
            LOGGER.error("Exception caught while retrieving the session count from the DB.", e);
        }

        return buff;
    }

    public static synchronized long getSessionCounter() {
        return sessionCounter.get();
    }

    /**
     * synchronized, so the add, the multiple test and the reset happen as one step. With a batch
     * of 10 the count runs 1 to 10, returns true at 10 and then restarts from a new AtomicLong at
     * 0.
     */
    public static synchronized boolean incrementAndGetSessionCounter(long delta) {

        long counter = sessionCounter.addAndGet(delta);

        if (counter % LicenseCheckTask.sessionUpdateCount == 0) {
            sessionCounter = new AtomicLong(0);
            return true;
        }

        return false;
    }

}
