/*
 * Keeps one lazily created instance that holds a pool of spymemcached clients and serves as a
 * cache. The constructor copies configuration into static fields: the client count, the store
 * timeout and the attempt counts, plus the server list from a system property in cloud mode. It
 * then builds the pool. retrieve, store and delete take a random client from the pool and retry up
 * to the configured counts; store passes a failed first write to storebyNoofattempts. Log lines
 * name the node that the client's locator maps the key to, and they mask the key when the
 * validation key list contains "cacheid".
 */
package com.solvavo.middleware.cache;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.SessionManager;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedNode;
import net.spy.memcached.NodeLocator;
import net.spy.memcached.OperationTimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MemCacheWrapper implements CacheInterface {

    private static final Logger logger = Logger.getLogger(MemCacheWrapper.class);
    private static final boolean isDebug = logger.isDebugEnabled();
    /**
     * Read once at class load; Boolean.parseBoolean gives false for a missing property or any text
     * other than "true" in any case.
     */
    private static boolean IS_CLOUD_SUPPORT = Boolean.parseBoolean(System.getProperty("CLOUD_MODE"));
    private static String CLOUD_MEMCACHE_CLUSTER = "MEMCACHE_CLUSTER";
    /**
     * A space-separated host:port list in the form AddrUtil.getAddresses parses; it is read at
     * class load and the constructor may replace it with the cloud value.
     */
    private static String MEMCACHE_ADDRESSES = ConfigUtility.getProperty("memcache.cluster");
    /**
     * How long, in milliseconds, each store or delete future is waited on before it counts as
     * failed; memcache.store.time overrides it.
     */
    private static int STORE_TIMEOUT = 300;  //In Milliseconds
    /**
     * The loop bound for both retrieve and delete; memcache.retriveattempts overrides it.
     */
    private static int NO_OF_RETRIEVE_ATTEMPTS = 12;	//No Of Attempts
    /**
     * Counts the first set in store as well, so storebyNoofattempts makes one fewer try: with 3,
     * there is one set in store and two more in the retry method.
     */
    private static int NO_OF_STORE_ATTEMPTS = 3; //No Of Times to Store the Key if fails continously
    /**
     * The pool size, which getMemClient's random index depends on; it must be at least 1, because
     * an empty pool leaves index 0 out of range and a negative value fails at the array
     * allocation.
     */
    private static int NO_OF_MEMCACHE_CLIENTS = 1;
    /**
     * Assigned only inside the synchronized getInstance.
     */
    private static MemCacheWrapper _wrapper = null;
    /**
     * Every client in the pool is built from the same address list.
     */
    private MemcachedClient[] _memClients;

    private MemCacheWrapper() throws IOException {
        String memCacheCluster = null;
        String configProperty = "";
        String cloudMemCacheAddr = System.getProperty(CLOUD_MEMCACHE_CLUSTER);
        try{
            /*If CLOUD_MODE is true then get the required memcahe servers from system property
             * that injected from environment
             */
            if (IS_CLOUD_SUPPORT && cloudMemCacheAddr != null){
                // The cloud value separates servers with "|", and swapping in spaces gives
                // AddrUtil's format: "a:1|b:2" becomes "a:1 b:2".
                memCacheCluster = StringUtils.replace(cloudMemCacheAddr, "|", " ");

                if (memCacheCluster != null)
                    MEMCACHE_ADDRESSES = memCacheCluster.trim();
            }
            configProperty = ConfigUtility.getProperty("memcache.no.of.clients");

            // A missing or blank property leaves the static default in place; this is how each
            // setting below is handled too.
            if(configProperty != null && configProperty.trim().length() != 0){
                // A value that is not an integer throws NumberFormatException, which the catch
                // below logs, and the count keeps its previous value.
                NO_OF_MEMCACHE_CLIENTS = Integer.parseInt(configProperty);
                if (isDebug)
                        logger.debug("No .of memcache clients: " + NO_OF_MEMCACHE_CLIENTS);
            }
            else{
                logger.error("memcache.no.of.clients not found in middleware properties. Using default 3 clients");
            }
        }catch (NumberFormatException ex){
            logger.error("memcache.no.of.clients not found in middleware properties. Using default 3 clients", ex);
        }

        try{
            configProperty = ConfigUtility.getProperty("memcache.store.time");
            
            if(configProperty != null && configProperty.trim().length() != 0){
                STORE_TIMEOUT = Integer.parseInt(configProperty);
                if (isDebug)
                        logger.debug("store time out: " + STORE_TIMEOUT);
            }
            else{
                logger.error("memcache.store.time not found in middleware properties. Using default 100 milliseconds");
            }
        }catch (NumberFormatException ex){
            logger.error("memcache.store.time not found in middleware properties. Using default 100 milliseconds", ex);
        }
        try{
            // The client count must be read first, because this allocation sizes the pool from it.
            _memClients = new MemcachedClient[NO_OF_MEMCACHE_CLIENTS];

            // A separate MemcachedClient is created for each slot, and each one connects on its
            // own to every listed server.
            for(int idx = 0; idx <=  NO_OF_MEMCACHE_CLIENTS - 1; idx++)
                    _memClients[idx] = new MemcachedClient(AddrUtil.getAddresses(MEMCACHE_ADDRESSES));
        }
        catch (IOException ex){
            logger.error("Unable to initalize Memcache Client", ex);
            // The exception is rethrown so that getInstance fails without assigning _wrapper, and
            // the next call builds the instance again from scratch.
            throw ex;
        }
        // The attempt counts are read only after the pool is built, so if building the pool fails
        // they keep their defaults.
        try{
            configProperty = ConfigUtility.getProperty("memcache.storeattempts");
            
            if(configProperty != null && configProperty.trim().length() != 0){
                NO_OF_STORE_ATTEMPTS = Integer.parseInt(configProperty);
                if (isDebug)
                    logger.debug("No .of store attempts: " + NO_OF_STORE_ATTEMPTS);
            }
            else
                logger.error("memcache.storeattempts not found in middleware properties. Using default 3 attempts");
        }
        catch (NumberFormatException ex){
            logger.error("memcache.storeattempts not found in middleware properties. Using default 3 attempts", ex);
        }
        try{
            configProperty = ConfigUtility.getProperty("memcache.retriveattempts");
            
            if(configProperty != null && configProperty.trim().length() != 0){
                NO_OF_RETRIEVE_ATTEMPTS = Integer.parseInt(configProperty);
                if (isDebug)
                        logger.debug("No .of retrieve attempts: " + NO_OF_RETRIEVE_ATTEMPTS);
            }
            else
                logger.error("memcache.retriveattempts not found in middleware properties. Using default 3 attempts");
        }catch (NumberFormatException ex){
            logger.error("memcache.retriveattempts not found in middleware properties. Using default 3 attempts", ex);
        }

    }

    /**
     * The first call runs the constructor, and later calls return the same object. Because of the
     * class-level lock, two threads cannot both build a pool.
     */
    public static synchronized MemCacheWrapper getInstance() throws IOException {
            if(_wrapper == null)
                    _wrapper = new MemCacheWrapper();

            return _wrapper;
    }

    /**
     * Each pass of up to NO_OF_RETRIEVE_ATTEMPTS uses a freshly picked random client and returns
     * the first non-null value. A miss is logged as an error and retried just like an exception,
     * so a key that is truly absent costs every attempt, for example 12 gets. The method returns
     * null when every attempt misses or throws.
     */
    @Override
    public Object retrieve(String key) {
        Object obj = null;
        MemcachedClient _memClient = null;

        for(int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++){
            _memClient = getMemClient();

            if(_memClient != null){
                try{
                    // This get is synchronous. A spymemcached timeout comes out of it as an
                    // unchecked exception, which the generic catch below handles.
                    obj = _memClient.get(key);

                    if (obj != null) {
                        if (isDebug) {
                            if (MiddlewareValidationListener.getKeyList().contains(
                                    "cacheid")) {
                                logger.debug("Retrieved value from memcache node "
                                        + getMemcacheNode(_memClient, key)
                                        + " with Key: "
                                        + MiddlewareUtils.maskString(key)
                                        + " in " + (idx + 1)
                                        + " attempt on Server Node Num: "
                                        + SessionManager.getNodeNumber());
                            } else if (MiddlewareValidationListener
                                    .getKeyList().contains("cacheid")) {
                                logger.debug("Retrieved value from memcache node "
                                        + getMemcacheNode(_memClient, key)
                                        + " with Key: " + key + " in "
                                        + (idx + 1)
                                        + " attempt on Server Node Num: "
                                        + SessionManager.getNodeNumber());
                            }
                        }
                        return obj;
                    } else {
                        if (MiddlewareValidationListener.getKeyList().contains(
                                "cacheid")) {
                            logger.error("Cache object from memcache node "
                                    + getMemcacheNode(_memClient, key)
                                    + " is null for Key: "
                                    + MiddlewareUtils.maskString(key) + " in "
                                    + (idx + 1)
                                    + " attempt on Server Node Num: "
                                    + SessionManager.getNodeNumber());
                        } else {
                            logger.error("Cache object from memcache node "
                                    + getMemcacheNode(_memClient, key)
                                    + " is null for Key: " + key + " in "
                                    + (idx + 1)
                                    + " attempt on Server Node Num: "
                                    + SessionManager.getNodeNumber());
                        }
                    }
                }catch(Exception e){
                    // Only the exception on the final attempt is logged; failures on earlier
                    // attempts are retried without a log line.
                    if(idx + 1 == NO_OF_RETRIEVE_ATTEMPTS){
                        if (MiddlewareValidationListener.getKeyList().contains(
                                "cacheid")) {
                            logger.debug("Unable to retrieve cache object from memcache node "
                                    + getMemcacheNode(_memClient, key)
                                    + " for Key: "
                                    + MiddlewareUtils.maskString(key)
                                    + " in "
                                    + (idx + 1)
                                    + " attempt from Server Node Num: "
                                    + SessionManager.getNodeNumber(), e);
                        } else {
                            logger.error("Unable to retrieve cache object from memcache node "
                                    + getMemcacheNode(_memClient, key)
                                    + " for Key: "
                                    + key
                                    + " in "
                                    + (idx + 1)
                                    + " attempt from Server Node Num: "
                                    + SessionManager.getNodeNumber(), e);
                        }
                    }
                }
            }
        }
        // This point is reached only when no attempt returned a value, so obj is null here.
        return obj;
    }

    /**
     * A null or blank key returns false without contacting any server. The first set is waited on
     * for STORE_TIMEOUT ms. On a timeout, an execution failure or an interrupt, the result of
     * storebyNoofattempts becomes the return value. A set that completes with false is returned as
     * is and is not retried.
     */
    @Override
    public boolean store(String key, Object value, int expiryinsec){
        boolean success = false;
        Future<Boolean> fbool = null;
        MemcachedClient _memClient = null;

        if (key != null && key.trim().length() > 0) {
            // The client is picked before the debug line because that line names the node this
            // client maps the key to.
            _memClient = getMemClient();
            if (isDebug) {
                if (MiddlewareValidationListener.getKeyList().contains(
                        "cacheid")) {
                    logger.debug("Storing the object to Memcache node "
                            + getMemcacheNode(_memClient, key) + " with Key: "
                            + MiddlewareUtils.maskString(key)
                            + " from Server Node Num: "
                            + SessionManager.getNodeNumber());
                } else {
                    logger.debug("Storing the object to Memcache node "
                            + getMemcacheNode(_memClient, key) + " with Key: "
                            + key + " from Server Node Num: "
                            + SessionManager.getNodeNumber());
                }
            }

            if (_memClient != null) {
                fbool = _memClient.set(key, expiryinsec, value);

                if (fbool != null) {
                    try {
                        // Future.get with a timeout blocks the caller for at most STORE_TIMEOUT
                        // ms, for example 300 ms by default.
                        success = fbool.get(STORE_TIMEOUT,
                                TimeUnit.MILLISECONDS);
                    } catch (OperationTimeoutException ex) {
                        // The retries run before the first failure is logged, so the log for this
                        // attempt appears after the logs of the later attempts.
                        success = storebyNoofattempts(key, value, expiryinsec);
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + keyForLog(key)
                                + " in 1st attempt from Server Node Num: "
                                + SessionManager.getNodeNumber()
                                + ". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)
                                + " more times.", ex);
                    } catch (TimeoutException ex) {
                        success = storebyNoofattempts(key, value, expiryinsec);
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + keyForLog(key)
                                + " in 1st attempt from Server Node Num: "
                                + SessionManager.getNodeNumber()
                                + ". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)
                                + " more times.", ex);
                    } catch (ExecutionException e) {
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + key + " in 1st attempt from Server Node Num: "
                                + SessionManager.getNodeNumber()
                                + ". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)
                                + " more times.", e);
                        // In the two branches below, the log line comes before the retries, which
                        // is the reverse of the two timeout branches above.
                        success = storebyNoofattempts(key, value, expiryinsec);
                    } catch (InterruptedException e) {
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + key + " in 1st attempt from Server Node Num: "
                                + SessionManager.getNodeNumber()
                                + ". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)
                                + " more times.", e);
                        success = storebyNoofattempts(key, value, expiryinsec);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Picks one random client once and uses it for every retry. It makes up to
     * NO_OF_STORE_ATTEMPTS - 1 sets and stops at the first true. Retries are numbered from 2 in
     * the logs: with a count of 3, idx runs 1 and 2 and logs attempt 2. The last attempt is not
     * logged on its own; the summary below covers it. With a count of 1 the loop never runs and
     * the method returns false.
     */
    private boolean storebyNoofattempts(String key, Object value,
            int expiryinsec) {
        boolean success = false;
        Future<Boolean> fbool = null;

        MemcachedClient _memClient = getMemClient();

        // !success ends the loop as soon as one set is confirmed, so a stored value is never
        // written again.
        for(int idx = 1; idx <= NO_OF_STORE_ATTEMPTS - 1 && !success; idx++){

            fbool = _memClient.set(key, expiryinsec, value);

            if (fbool != null) {
                try{
                    success = fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS);

                    if (isDebug)
                        logger.debug("Retrieval Operation for Key: "
                                + key + " from Memcache node "
                                + getMemcacheNode(_memClient, key)
                                + " from Server Node Num: "
                                + SessionManager.getNodeNumber()
                                + " is " + success);
                } catch (OperationTimeoutException ex) {
                    // The final attempt's own message is skipped here because the summary after
                    // the loop reports the total count.
                    if(idx != NO_OF_STORE_ATTEMPTS - 1)
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + keyForLog(key)
                                + " in " + (idx + 1)
                                + " attempt from Server Node Num: "
                                + SessionManager.getNodeNumber(), ex);
                } catch (TimeoutException ex) {
                    if(idx != NO_OF_STORE_ATTEMPTS - 1)
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + keyForLog(key)
                                + " in " + (idx + 1)
                                + " attempt from Server Node Num: "
                                + SessionManager.getNodeNumber(), ex);
                } catch (ExecutionException ex) {
                    if(idx != NO_OF_STORE_ATTEMPTS - 1)
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + key + " in " + (idx + 1)
                                + " attempt from Server Node Num: "
                                + SessionManager.getNodeNumber(), ex);
                } catch (InterruptedException e) {
                    if(idx != NO_OF_STORE_ATTEMPTS - 1)
                        logger.error("Unable to store object in Memcache node "
                                + getMemcacheNode(_memClient, key) + "  for Key: "
                                + key + " in " + (idx + 1)
                                + " attempt from Server Node Num: "
                                + SessionManager.getNodeNumber(), e);
                }
            }

        }

        // The summary reports NO_OF_STORE_ATTEMPTS as the total number of attempts, which counts
        // the first set made in store.
        if(!success)
            logger.error("Unable to store object in Memcache node "
                    + getMemcacheNode(_memClient, key) + "  for Key: "
                    + keyForLog(key)
                    + " in " + (NO_OF_STORE_ATTEMPTS)
                    + " attempts from Server Node Num: "
                    + SessionManager.getNodeNumber());
        return success;
    }

    private MemcachedClient getMemClient(){
        MemcachedClient c = null;
        // Math.random() returns a value in [0, 1), and truncating the product gives an index from
        // 0 to count - 1: with 4 clients, 0.76 gives 3.04, which becomes 3.
        int i =(int) (Math.random()*NO_OF_MEMCACHE_CLIENTS);
        if(isDebug){
            logger.debug("Selected the client no: "+i);
        }
        c = _memClients[i];	//Randomly picked client from the pool
        return c;
    }

    /**
     * Each pass of up to NO_OF_RETRIEVE_ATTEMPTS sends a delete through a random client. The first
     * future that completes within STORE_TIMEOUT is returned, even when it is false because the
     * key was absent, so only exceptions lead to another attempt. These exceptions are not logged,
     * and if every attempt throws, the result is false.
     */
    @Override
    public boolean delete(String key){
            MemcachedClient _memClient = null;

        for(int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++){
            _memClient = getMemClient();

            if(_memClient != null){
                Future<Boolean> futureBool = _memClient.delete(key);
                try{
                    return futureBool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                } catch (ExecutionException ex) {
                } catch (TimeoutException ex) {
                }
            }
        }
        return false;
    }

    /**
     * Shuts down each pooled client in turn. _wrapper still points to this object afterwards, so
     * getInstance keeps returning it.
     */
    public void shutdown(){
        if(_memClients != null && _memClients.length > 0)
            for(int i = 0 ; i < _memClients.length ; i++){
                _memClients[i].shutdown();
            }
    }

    /** The key as the logs show it: masked when the validation key list contains "cacheid". */
    private static String keyForLog(String key) {
        return MiddlewareValidationListener.getKeyList().contains("cacheid") ? MiddlewareUtils.maskString(key) : key;
    }

    /**
     * This method will return the String Representation of the Memcache Node
     * on which the key should lie
     *
     * @param memCacheClient
     *            The memcache client
     * @param key
     *            The string key
     *
     * @return String - Returns the socket address of the memcache node,
     *         or "NA " if it cannot be determined
     */
    private String getMemcacheNode(MemcachedClient memCacheClient, String key) {
        String nodeNum = "NA ";
        // The locator is the client's mapping of keys to servers; getPrimary names the server the
        // key hashes to, so no network call is made.
        NodeLocator nodeLocator = memCacheClient.getNodeLocator();
        if (nodeLocator != null) {
            MemcachedNode node = nodeLocator.getPrimary(key);

            if (node != null) {
                SocketAddress socketAddress = node.getSocketAddress();
                // Only an InetSocketAddress is formatted, and its toString gives a host/ip:port
                // form; any other address type keeps the "NA " value.
                if (socketAddress != null
                        && socketAddress instanceof InetSocketAddress) {
                    InetSocketAddress address = (InetSocketAddress) socketAddress;
                    nodeNum = address.toString();
                }
            }
        }
        return nodeNum;
    }
}
